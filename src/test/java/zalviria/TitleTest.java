/*
 * Goes from the sound question to the title, state 1, and checks that twenty frames pass without
 * leaving it. Fire then opens the main menu, scene 1, whose first item's hint appears after one
 * frame.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest extends GameDriver {
    @Test
    public void fireOnTheTitleOpensTheMainMenu() {
        start();
        waitFor("the sound question", () -> MoominAdventure.state == 12);
        press(FIRE);
        waitFor("the title", () -> MoominAdventure.state == 1);
        frames(20);
        assertEquals("the title waits for fire", 1, MoominAdventure.state);
        press(FIRE);
        waitFor("the main menu", () -> MoominAdventure.state == 2);
        assertEquals(1, MoominAdventure.currentScene);
        frames(1);
        assertEquals("Start a new adventure", MoominAdventure.hint);
    }
}
