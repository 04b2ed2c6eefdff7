/*
 * Chooses exit from the main menu and checks that the loop stops, state drops to 0 and the
 * emulator no longer holds a context for the MIDlet. Afterwards no frames are counted and no paint
 * is under way.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameDriver {
    @Test
    public void exitEndsTheLoopAndTheMidlet() {
        toMenu();
        press(UP);
        // The key goes straight to the handler because press() would wait for frames that a
        // stopped loop never draws.
        MoominAdventure.instance.keyPressed(FIRE);
        waitFor("the end", () -> !MoominAdventure.started);
        assertEquals(0, MoominAdventure.state);
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(CMIDlet.instance));
        long frame = MoominAdventure.frameCount;
        // Clearing hidden would let a running loop count frames, so an unchanged count shows that
        // the loop has ended.
        MoominAdventure.hidden = false;
        sleep(100);
        assertEquals(frame, MoominAdventure.frameCount);
        assertFalse(MoominAdventure.painting);
    }
}
