/*
 * Character 3 goes from the market to the dark woods, scene 14, where the wanderer starts on node
 * 44. Within 30 frames it has moved, aiming at a node of the 48-node grid. The test then puts the
 * wanderer 10 pixels right of the character, coordinates being 256ths of a pixel. After that
 * frame, catch message 289 shows, the character is back at the market's node 7, and var 95 is 3.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WandererTest extends GameDriver {
    @Test
    public void theWandererWalksTheWoodsAndSendsBackWhoItMeets() {
        newGame();
        switchTo(3);
        enter(13, 0);
        use("Dark woods", FIRE);
        assertEquals(14, MoominAdventure.currentScene);
        assertEquals(ScreenLayout.xCoords[44] << 8, MoominAdventure.npcX);
        frames(30);
        assertTrue("it has left node 44", MoominAdventure.npcNode != 44 || MoominAdventure.npcSteps > 0);
        assertTrue(MoominAdventure.npcTarget >= 0 && MoominAdventure.npcTarget < 48);
        MoominAdventure.npcNode = MoominAdventure.npcTarget = 9;
        MoominAdventure.npcSteps = 0;
        MoominAdventure.npcX = MoominAdventure.characterX[3] + (10 << 8);
        MoominAdventure.npcY = MoominAdventure.characterY[3];
        frames(1);
        settle();
        assertEquals(289, MoominAdventure.messageBodies[MoominAdventure.messageIndex]);
        assertEquals(13, MoominAdventure.currentScene);
        assertEquals(7, MoominAdventure.currentNode);
        assertEquals("the bell is back in the woods", 3, MoominAdventure.vars[95]);
    }
}
