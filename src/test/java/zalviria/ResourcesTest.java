/*
 * Starts the game once for the class so that its font is loaded, then calls the font and an image
 * bank directly. Wrapping is checked against widths measured the way drawing measures them. The
 * cache is checked through a two-slot bank whose slots are filled, hit, released and taken over.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text wrapping and line counting with the game's font, and the image cache. */
public class ResourcesTest extends GameDriver {
    @BeforeClass
    public static void loaded() {
        start();
    }

    @Test
    public void wrapBreaksAtSpacesAndKeepsNewlines() {
        BitmapFont font = MoominAdventure.font;
        assertEquals("MMM MMM MMM", font.wrap("MMM MMM MMM", 1000));
        // At exactly the width of "MMM MMM" two words fit, and the break comes after the space,
        // which stays on the first line.
        assertEquals("MMM MMM \nMMM", font.wrap("MMM MMM MMM", widthOf("MMM MMM")));
        assertEquals("MMM \nMMM \nMMM", font.wrap("MMM MMM MMM", widthOf("MMM")));
        assertEquals("a word wider than the line is not split", "MMMMMMMMMMMM", font.wrap("MMMMMMMMMMMM", 20).trim());
        assertEquals("AB\nCD", font.wrap("AB\nCD", 1000));
    }

    /** The width that drawing takes: glyph widths and letter spacing, or a space's width. */
    static int widthOf(String text) {
        int width = 0;
        for (char c : text.toCharArray())
            width += c == ' ' ? MoominAdventure.font.spaceWidth : MoominAdventure.font.glyphWidths[c - 33] + 1;
        return width;
    }

    @Test
    public void centredTextMeasuresEveryCharacterAsItIsDrawn() {
        // '_' is the first code past the glyphs, drawn as a space
        MoominAdventure.font.drawText(Image.createImage(240, 20).getGraphics(), 120, 0, "A_B", Graphics.HCENTER);
    }

    @Test
    public void countLinesCountsNewlinesButNotADoubleOneOrALeadingOne() {
        assertEquals(1, BitmapFont.countLines("ONE"));
        assertEquals(3, BitmapFont.countLines("A\nB\nC"));
        assertEquals(2, BitmapFont.countLines("A\n\nB"));
        assertEquals(1, BitmapFont.countLines("\nA\nB"));
    }

    @Test
    public void theCacheReusesSlotsEvictsAndKeepsImageThree() {
        ImageBank bank = new ImageBank(2, "");
        bank.loadReferences("x.ref");
        bank.loadChunks("x.chk");
        bank.loadAnimations("x.anm");
        bank.releaseAll();
        // group 0 draws image 3, groups 30 and 31 images 4 and 5
        bank.loadGroupImages(0);
        bank.loadGroupImages(30);
        assertEquals(3, bank.slotIds[0]);
        assertEquals(4, bank.slotIds[1]);
        bank.loadGroupImages(0);
        assertEquals("a hit keeps its slot", 0, bank.tileImageIndex[0]);
        // After the last load used only image 3, slot 0 keeps it while slot 1 loses both its id
        // and its image.
        bank.releaseUnused();
        assertEquals(3, bank.slotIds[0]);
        assertEquals(-1, bank.slotIds[1]);
        assertNull(bank.images[1]);
        bank.loadGroupImages(30);
        bank.loadGroupImages(31);
        // Group 30 refills slot 1 with image 4, so group 31's image 5 finds no free slot and takes
        // over slot 0.
        assertEquals("with no slot free, one is taken over", 5, bank.slotIds[0]);
        assertNotEquals(-1, bank.tileImageIndex[2]);
        // A tile id with no image behind it leaves that tile's image index at -1.
        bank.tileIds[1] = 999;
        bank.loadGroupImages(30);
        assertEquals("a missing image", -1, bank.tileImageIndex[1]);
    }
}
