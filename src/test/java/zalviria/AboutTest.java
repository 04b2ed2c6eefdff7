/*
 * Opens the about screen from the main menu and lets ten frames run while it shows, checking that
 * the frame counter keeps moving and that no paint is left under way. Fire then returns to the
 * main menu with state still 2.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest extends GameDriver {
    @Test
    public void aboutDrawsItsBoxAndGoesBack() {
        toMenu();
        pressAll(UP, UP, FIRE);
        waitFor("about", () -> MoominAdventure.currentScene == 23 && MoominAdventure.state == 2);
        long before = MoominAdventure.frameCount;
        frames(10);
        // painting the about box while no message shows must not stop the loop
        assertFalse(MoominAdventure.painting);
        assertTrue(MoominAdventure.frameCount != before);
        press(FIRE);
        waitFor("the main menu", () -> MoominAdventure.currentScene == 1);
        assertEquals(2, MoominAdventure.state);
    }
}
