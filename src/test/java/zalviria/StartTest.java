/*
 * Starts the MIDlet and checks four things. The game canvas becomes the current Display. Scene 25
 * shows first. At least five seconds pass before the sound question appears. The focused element's
 * param1 is 144, the entry of the Yes item.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void startsThroughTheStandInAndTheLogoToTheSoundQuestion() {
        long begin = System.currentTimeMillis();
        start();
        assertSame(MoominAdventure.instance, Display.getDisplay(CMIDlet.instance).getCurrent());
        assertEquals(25, MoominAdventure.currentScene);
        waitFor("the sound question", () -> MoominAdventure.state == 12);
        assertTrue("the logo shows five seconds", System.currentTimeMillis() - begin >= 5000);
        assertEquals(144, MoominAdventure.scene.param1s[MoominAdventure.scene.focusIndex]);
    }
}
