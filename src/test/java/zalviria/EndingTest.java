/*
 * Sets the vars that make the lighthouse show, moves the current character to scene 16 and uses
 * the lighthouse. Its three messages lead to the ending state, 14, in scene 26. There each fire
 * turns a page, setting vars 120, 121 and 122 in turn, and a last fire returns to the main menu.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest extends GameDriver {
    @Test
    public void theLighthouseLeadsToTheEndingWhosePagesTurn() {
        newGame();
        // the lighthouse shows once the hermit's collection is complete; the fox was beaten
        MoominAdventure.vars[110] = 1;
        MoominAdventure.vars[111] = 2;
        MoominAdventure.vars[340] = 2;
        enter(16, 0);
        use("Lighthouse", FIRE);
        assertEquals(3, MoominAdventure.messageCount);
        readMessages();
        waitFor("the ending", () -> MoominAdventure.state == 14);
        assertEquals(26, MoominAdventure.currentScene);
        assertEquals(1, MoominAdventure.vars[120]);
        press(FIRE);
        assertEquals(1, MoominAdventure.vars[121]);
        press(FIRE);
        assertEquals(1, MoominAdventure.vars[122]);
        press(FIRE);
        waitFor("the main menu", () -> MoominAdventure.state == 2 && MoominAdventure.currentScene == 1);
    }
}
