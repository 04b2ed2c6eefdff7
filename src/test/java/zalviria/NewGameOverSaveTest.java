/*
 * Makes a save by picking up the basket and leaving with key 0, then starts a new game twice.
 * Answering no to question scene 22 keeps vars[32] at 0. Answering yes restarts in scene 4 with
 * vars[32] at 3, no item held and three opening messages.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameOverSaveTest extends GameDriver {
    @Test
    public void newGameOverASaveAsksFirst() {
        newGame();
        use("Basket", FIRE);
        press('0');
        waitFor("the main menu", () -> MoominAdventure.state == 2 && MoominAdventure.currentScene == 1);
        press(FIRE);
        waitFor("the question", () -> MoominAdventure.state == 2 && MoominAdventure.currentScene == 22);
        pressAll(DOWN, FIRE);
        waitFor("the main menu", () -> MoominAdventure.currentScene == 1);
        assertEquals("no keeps the game", 0, MoominAdventure.vars[32]);
        press(FIRE);
        waitFor("the question", () -> MoominAdventure.currentScene == 22);
        press(FIRE);
        waitFor("scene 4", () -> MoominAdventure.state == 3 && MoominAdventure.currentScene == 4);
        assertEquals("yes starts again", 3, MoominAdventure.vars[32]);
        assertEquals(-1, MoominAdventure.vars[12]);
        assertEquals(3, MoominAdventure.messageCount);
    }
}
