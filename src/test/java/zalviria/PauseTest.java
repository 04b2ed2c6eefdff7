/*
 * Pausing the MIDlet stops the frame counter even with hidden cleared. startApp keeps the same
 * canvas instance, and showNotify sets the loop counting frames again.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameDriver {
    @Test
    public void pauseStopsTheLoopAndShowingTheCanvasAgainResumesIt() {
        toMenu();
        MoominAdventure game = MoominAdventure.instance;
        MoominAdventure.hidden = false;
        CMIDlet.instance.pauseApp();
        sleep(50);
        long frame = MoominAdventure.frameCount;
        sleep(200);
        assertEquals(frame, MoominAdventure.frameCount);
        // resuming hands on through the stand-in to the same canvas and thread
        CMIDlet.instance.startApp();
        assertSame(game, MoominAdventure.instance);
        game.showNotify();
        sleep(200);
        assertTrue(MoominAdventure.frameCount != frame);
    }
}
