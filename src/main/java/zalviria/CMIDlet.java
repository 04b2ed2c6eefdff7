package zalviria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Activation shows the VSERV_BCI_CLASS_000 screen; the game canvas is set up in
 * VSERV_BCI_orgApp_Start_001.
 */
public class CMIDlet extends MIDlet
{
    public static CMIDlet instance = null;

    /** Called when the MIDlet is started or made active again. */
    protected void startApp()
    {                             
        new VSERV_BCI_CLASS_000(this).showAtStart();
    } 
  
    public void VSERV_BCI_orgApp_Start_000() 
    {}
      
    public final void VSERV_BCI_orgApp_Start_001() 
    {
        instance = this; 
        // The canvas and its thread are created only once, so a later call reuses the running
        // instance and no second thread is started.
        if(MoominAdventure.instance == null)
        {
            MoominAdventure.instance = new MoominAdventure();
            (new Thread(MoominAdventure.instance)).start();
        }        
        Display.getDisplay(this).setCurrent(MoominAdventure.instance);                
    }   

    /**Called when the MIDlet is being paused by the application management software, typically to allow another MIDlet to be  shown. While paused, this MIDlet will not interact with the user or consume CPU time.*/
    public final void pauseApp()
    {               
        // Pausing only raises the hidden flag; nothing is stopped or released here.
        MoominAdventure.hidden = true;
    }
                 
    /* Called when the MIDlet is being shut down.*/
    public final void destroyApp(boolean unconditional)
    {        
      Display.getDisplay(this).setCurrent(null);
      MoominAdventure.started = false;
      new VSERV_BCI_CLASS_000(this).showAtEnd();      
    }
}
