package zalviria;

/**
 * Stand-in for an ad network's screen, which is not rebuilt here. It shows no ad: at the start it
 * hands straight on to the game, and at the end it ends the MIDlet.
 */
public final class VSERV_BCI_CLASS_000
{
    private final CMIDlet midlet;

    public VSERV_BCI_CLASS_000(CMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        midlet.VSERV_BCI_orgApp_Start_001();
    }

    public void showAtEnd()
    {
        midlet.notifyDestroyed();
    }
}
