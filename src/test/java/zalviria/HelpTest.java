/*
 * Opens help as the fourth main-menu entry and checks its hint once a frame has drawn. Fire then
 * returns to scene 1.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameDriver {
    @Test
    public void helpShowsAndGoesBack() {
        toMenu();
        pressAll(DOWN, DOWN, DOWN, FIRE);
        waitFor("help", () -> MoominAdventure.currentScene == 3 && MoominAdventure.state == 2);
        frames(1);
        assertEquals("Back to the menu", MoominAdventure.hint);
        press(FIRE);
        waitFor("the main menu", () -> MoominAdventure.currentScene == 1);
    }
}
