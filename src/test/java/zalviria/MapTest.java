/*
 * Picks up the basket and chooses item 6 on the map, after which vars[12] holds 6 and the game is
 * back in scene 4. Reopening the map shows it as scene 0 with vars[8] set, and its village entry
 * takes character 0 to node 0 of scene 10.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest extends GameDriver {
    @Test
    public void theMapChoosesItemsTravelsAndGoesBack() {
        newGame();
        use("Basket", FIRE);
        MoominAdventure.vars[12] = -1;
        holdItem(6);
        assertEquals(6, MoominAdventure.vars[12]);
        assertEquals(4, MoominAdventure.currentScene);
        openMap();
        assertEquals(0, MoominAdventure.currentScene);
        assertEquals(1, MoominAdventure.vars[8]);
        use("Village", FIRE);
        assertEquals(10, MoominAdventure.currentScene);
        assertEquals(3, MoominAdventure.state);
        assertEquals(10, MoominAdventure.characterScenes[0]);
        assertEquals(0, MoominAdventure.currentNode);
    }
}
