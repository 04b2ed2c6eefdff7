/*
 * Saves with key 0 in the middle of a game and brings the game back through Continue. Once the
 * main menu (state 2, scene 1) is up, the test overwrites vars 32 and 12 and the current
 * character. That way only a load can restore the garden, scene 4, with var 32 at 0, var 12 at 6
 * and character 2 current.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest extends GameDriver {
    @Test
    public void keyZeroSavesAndContinueRestores() {
        newGame();
        use("Basket", FIRE);
        switchTo(2);
        press('0');
        waitFor("the main menu", () -> MoominAdventure.state == 2 && MoominAdventure.currentScene == 1);
        // what the running game holds is lost, as in a new run
        MoominAdventure.vars[32] = 3;
        MoominAdventure.vars[12] = -1;
        MoominAdventure.currentCharacter = 0;
        pressAll(DOWN, FIRE);
        waitFor("the game", () -> MoominAdventure.state == 3);
        assertEquals(4, MoominAdventure.currentScene);
        assertEquals(0, MoominAdventure.vars[32]);
        assertEquals(6, MoominAdventure.vars[12]);
        assertEquals(2, MoominAdventure.currentCharacter);
    }
}
