/*
 * In the garden, character 0 uses the rope and ends at node 4. Choosing the third entry of the
 * friends menu opened by key 1 sets pendingCharacter to 2. Once settled, character 0 stands at
 * home node 0 and character 2 has node 4.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwitchTest extends GameDriver {
    @Test
    public void switchingInOneSceneWalksHomeFirst() {
        newGame();
        use("Rope", FIRE);
        readMessages();
        assertEquals(4, MoominAdventure.currentNode);
        press('1');
        pressAll(DOWN, DOWN, FIRE);
        assertEquals(2, MoominAdventure.pendingCharacter);
        settle();
        assertEquals(2, MoominAdventure.currentCharacter);
        assertEquals("character 0 is home", ScreenLayout.xCoords[0] << 8, MoominAdventure.characterX[0]);
        assertEquals("character 2 takes its place", 4, MoominAdventure.currentNode);
    }
}
