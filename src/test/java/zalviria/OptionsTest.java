/*
 * Opens options as the third menu entry and toggles sound through vars[1], checking which of the
 * two sound labels, elements 11 and 12, is flagged. It then toggles vibration, which clears
 * vars[2] and sets vars[203], and leaves with the entry below.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest extends GameDriver {
    @Test
    public void optionsToggleSoundAndVibration() {
        toMenu();
        pressAll(DOWN, DOWN, FIRE);
        waitFor("the options", () -> MoominAdventure.currentScene == 2 && MoominAdventure.state == 2);
        press(FIRE);
        assertEquals(0, MoominAdventure.vars[1]);
        frames(1);
        assertEquals("the sound off label shows", 1, MoominAdventure.scene.flags[12]);
        assertEquals(0, MoominAdventure.scene.flags[11]);
        press(FIRE);
        assertEquals(1, MoominAdventure.vars[1]);
        // down from sound lands on 16, which stands in 8's place
        press(DOWN);
        assertEquals(16, MoominAdventure.scene.focusIndex);
        assertEquals(MoominAdventure.scene.yPos[8], MoominAdventure.scene.yPos[16]);
        press(FIRE);
        assertEquals(0, MoominAdventure.vars[2]);
        assertEquals(1, MoominAdventure.vars[203]);
        pressAll(DOWN, FIRE);
        waitFor("the main menu", () -> MoominAdventure.currentScene == 1);
    }
}
