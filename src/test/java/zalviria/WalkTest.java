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
        moveCursor(RIGHT, () -> (MoominAdventure.cursorX >> 4) >= x - 3);
        moveCursor(DOWN, () -> (MoominAdventure.cursorY >> 4) >= y - 3);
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

    /** Holds an arrow, a frame at a time, until the cursor is there. */
    static void moveCursor(int arrow, Condition there) {
        MoominAdventure.instance.keyPressed(arrow);
        while (!there.holds()) frames(1);
        MoominAdventure.instance.keyReleased(arrow);
        frames(1);
    }
}
