/*
 * Takes character 0 to the village, scene 10, by the map. Switching to character 1 loads the
 * garden, scene 4, with node 1. Switching back returns to the village with node 0.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwitchAcrossScenesTest extends GameDriver {
    @Test
    public void switchingToACharacterInAnotherSceneLoadsItsScene() {
        newGame();
        openMap();
        use("Village", FIRE);
        assertEquals(10, MoominAdventure.currentScene);
        switchTo(1);
        assertEquals(4, MoominAdventure.currentScene);
        assertEquals(1, MoominAdventure.currentCharacter);
        assertEquals(1, MoominAdventure.currentNode);
        switchTo(0);
        assertEquals(10, MoominAdventure.currentScene);
        assertEquals(0, MoominAdventure.currentNode);
    }
}
