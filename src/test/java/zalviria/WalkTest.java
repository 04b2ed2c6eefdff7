/*
 * Steers the cursor onto node 42 with held arrow keys. It then checks the hint, that fire makes
 * the node the target, and that walking (moveState 1) is under way within three frames. The
 * character must end on the node within a pixel. The cursor holds sixteenths of a pixel and
 * character coordinates hold 256ths.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest extends GameDriver {
    @Test
    public void theCharacterWalksToTheNodeUnderTheCursor() {
        newGame();
        int node = 42;
        int x = ScreenLayout.xCoords[node], y = ScreenLayout.yCoords[node];
        moveCursor(true, x);
        moveCursor(false, y);
        assertEquals("5 to Move here.", MoominAdventure.hint);
        press(FIRE);
        assertEquals(node, MoominAdventure.targetNode);
        frames(3);
        assertEquals(1, MoominAdventure.moveState);
        settle();
        assertEquals(node, MoominAdventure.currentNode);
        assertTrue(Math.abs((MoominAdventure.characterX[0] >> 8) - x) <= 1);
        assertTrue(Math.abs((MoominAdventure.characterY[0] >> 8) - y) <= 1);
    }

    /** Holds an arrow for as many frames as stay short of the spot, until the cursor is there. */
    static void moveCursor(boolean across, int to) {
        // The loop stops within 3 pixels because each hold moves the cursor by whole frames and
        // cannot land exactly.
        for (int d = to - at(across); Math.abs(d) > 3; d = to - at(across)) {
            int key = across ? (d > 0 ? RIGHT : LEFT) : (d > 0 ? DOWN : UP);
            // k held frames move 8k + 2k(k - 1) sixteenths of a pixel
            int k = 1;
            while (8 * (k + 1) + 2 * (k + 1) * k <= 16 * Math.abs(d)) k++;
            MoominAdventure.instance.keyPressed(key);
            frames(k);
            MoominAdventure.instance.keyReleased(key);
            frames(1);
        }
    }

    static int at(boolean across) {
        // Shifting by 4 turns sixteenths into whole pixels.
        return (across ? MoominAdventure.cursorX : MoominAdventure.cursorY) >> 4;
    }
}
