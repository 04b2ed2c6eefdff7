/*
 * With no save, vars[3] is 0. A new game puts all four characters in scene 4 at their layout x
 * scaled by 256 and queues three messages titled for the garden morning. It also saves at once,
 * setting vars[3] to 1.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameDriver {
    @Test
    public void newGameWithoutASaveStartsInTheGardenWithItsOpeningMessages() {
        toMenu();
        assertEquals(0, MoominAdventure.vars[3]);
        press(FIRE);
        waitFor("scene 4", () -> MoominAdventure.state == 3 && MoominAdventure.currentScene == 4);
        assertEquals(3, MoominAdventure.messageCount);
        assertEquals("Morning in the garden", MoominAdventure.messageTitle);
        for (int c = 0; c < 4; c++) {
            assertEquals(4, MoominAdventure.characterScenes[c]);
            assertEquals(ScreenLayout.xCoords[c] << 8, MoominAdventure.characterX[c]);
        }
        assertEquals("the game is saved at once", 1, MoominAdventure.vars[3]);
    }
}
