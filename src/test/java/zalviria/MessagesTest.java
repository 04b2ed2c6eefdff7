/*
 * Starts a new game without reading its messages and scrolls the second, overlong message down to
 * the font's maxScroll and a step back up. Closing the remaining two then leaves an empty queue
 * and the scroll offset back at 0.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MessagesTest extends GameDriver {
    @Test
    public void messagesScrollAndFollowOneAnother() throws Exception {
        toMenu();
        press(FIRE);
        waitFor("scene 4", () -> MoominAdventure.state == 3 && MoominAdventure.currentScene == 4);
        assertEquals(0, MoominAdventure.messageIndex);
        press(FIRE);
        assertEquals(1, MoominAdventure.messageIndex);
        int maxScroll = font("maxScroll");
        assertTrue("the second message is longer than its box", maxScroll > 0);
        // Holding the key rather than pressing it lets the offset keep moving over many frames;
        // three frames beyond maxScroll show that it stops at the limit.
        MoominAdventure.instance.keyPressed(DOWN);
        frames(maxScroll + 3);
        MoominAdventure.instance.keyReleased(DOWN);
        assertEquals(maxScroll, font("scrollOffset"));
        MoominAdventure.instance.keyPressed(UP);
        frames(1);
        MoominAdventure.instance.keyReleased(UP);
        assertTrue(font("scrollOffset") < maxScroll);
        pressAll(FIRE, FIRE);
        assertEquals(-1, MoominAdventure.messageIndex);
        assertEquals(0, MoominAdventure.messageCount);
        assertEquals("a new message starts at the top", 0, font("scrollOffset"));
    }

    /**
     * Reads a private int field of the game's font object by reflection.
     */
    static int font(String name) throws Exception {
        Field field = BitmapFont.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(MoominAdventure.font);
    }
}
