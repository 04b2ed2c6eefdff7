// Writes the game's data files into src/main/resources/zalviria, in the formats that the loaders
// read (ScreenLayout.load, ImageBank, BitmapFont.load, MoominAdventure.lookupString). Its output is
// committed, so the build runs no generator. Run from the project root: java tools/MakeData.java
// The font is rendered from DejaVu Sans Bold (Debian's fonts-dejavu-core). Art is placeholders:
// each image is a flat rectangle of one colour.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakeData {
    static final File OUT = new File("src/main/resources/zalviria");

    /**
     * The calls share the string table S. fixedStrings fills the ids the game cites, writeScenes
     * claims free ids through str, and writeStrings writes the table, so this order must hold.
     */
    public static void main(String[] args) throws Exception {
        // OUT and its chars folder are created first because FileOutputStream and ImageIO do not
        // create missing folders, and the characters' bank writes into chars/.
        new File(OUT, "chars").mkdirs();
        fixedStrings();
        writeBanks();
        writeFont();
        writeScenes();
        writeStrings();
        // The notes are MIDI key numbers, and writeMidi gives each a quarter note, so the
        // soundtrack has six notes and sound1 has one.
        writeMidi("soundtrack.mid", new int[] {60, 64, 67, 72, 67, 64});
        writeMidi("sound1.mid", new int[] {72});
        image("cursor.png", 5, 5, 0xC00000);
    }

    // ---- little-endian output -------------------------------------------------------------

    static class Out extends ByteArrayOutputStream {
        /**
         * b keeps the low 8 bits. s writes a short low byte first: s(0x1234) gives 34 12 and s(-6)
         * gives FA FF.
         */
        void b(int v) { write(v & 0xFF); }
        void s(int v) { b(v); b(v >> 8); }
        /**
         * Writes everything buffered so far to OUT/name, replacing any old file;
         * try-with-resources closes the stream even when the write fails.
         */
        void save(String name) throws IOException {
            try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) { writeTo(f); }
        }
    }

    static void image(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so every image is an opaque block of one colour, w by h
        // pixels.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(img, "png", new File(OUT, name));
    }

    /** 12-bit 0xRGB as ScreenLayout.toColor widens it. */
    static int rgb12(int c) {
        // Each 4-bit channel moves to the top of its byte: 0xCCC becomes 0xC0C0C0, and 0x00F
        // becomes 0x0000F0, never 0xFF.
        return ((c & 0xF00) >> 8 << 4) << 16 | (c & 0xF0) << 8 | (c & 0xF) << 4;
    }

    /** The raw value that v * 240 / 176 (Java division) turns into px, or the nearest one. */
    static int unscale(int px) {
        // Tries every raw value from -400 to 400 and keeps the first with a strictly smaller
        // error, starting from 0. For 16 px, raw 11 gives 2640 / 176 = 15 and raw 12 gives 16, so
        // 12 wins. For -8, raw -6 gives -8 because Java truncates toward zero. Past 545 px either
        // way, the end of the range is the nearest value returned.
        int best = 0;
        for (int raw = -400; raw <= 400; raw++)
            if (Math.abs(raw * 240 / 176 - px) < Math.abs(best * 240 / 176 - px)) best = raw;
        return best;
    }

    // ---- image banks: tiles (.ref), frames of parts (.chk), groups of frames (.anm) --------

    /** A bank: tiles {imageId, w, h}, frames {tile, offsetX, offsetY}, groups -> frame. */
    static void bank(String prefix, int[][] tiles, int[][] frames, int[] groups, Map<Integer, Integer> colours)
            throws IOException {
        // The main bank, with an empty prefix, writes x.ref, x.chk and x.anm and images such as
        // 3.png. The characters' bank writes chars/Anim.ref and the like, with images such as
        // chars/7.png.
        String base = prefix + ("".equals(prefix) ? "x" : "Anim");
        Out ref = new Out();
        // Layout is a tile count, then 6 bytes per tile: a short image id, source x and y bytes,
        // and raw width and height bytes. Sizes pass through one byte, so raw values must stay
        // below 256; a 240 px width stores 176.
        ref.s(tiles.length);
        Map<Integer, int[]> sizes = new HashMap<>();
        for (int[] t : tiles) {
            int w = unscale(t[1]), h = unscale(t[2]);
            // source x and y are 0; then the region's width and height
            ref.s(t[0]); ref.b(0); ref.b(0); ref.b(w); ref.b(h);
            // Each image is sized to the largest tile cut from it, measured after the round trip
            // through unscale. Chars image 4 has tiles of 34 by 34, 36 by 34, 240 by 80 and 1 by
            // 1, so chars/4.png is 240 by 80.
            int[] size = sizes.computeIfAbsent(t[0], k -> new int[2]);
            size[0] = Math.max(size[0], w * 240 / 176);
            size[1] = Math.max(size[1], h * 240 / 176);
        }
        // One PNG is written per image id, with a 0 px side raised to 1. Every image id a tile
        // names needs an entry in colours, as the looked-up value is unboxed.
        for (Map.Entry<Integer, int[]> e : sizes.entrySet())
            image(prefix + e.getKey() + ".png", Math.max(1, e.getValue()[0]), Math.max(1, e.getValue()[1]),
                    rgb12(colours.get(e.getKey())));
        ref.save(base + ".ref");
        Out chk = new Out();
        // Layout is a frame count, then 11 bytes per frame: the four header bytes below, then one
        // 7-byte part with a tile index short, a 0 byte and the x and y offsets as raw shorts.
        chk.s(frames.length);
        for (int[] f : frames) {
            // ticks per frame, width and height added on a loop, one part
            chk.b(5); chk.b(0); chk.b(0); chk.b(1);
            chk.s(f[0]); chk.b(0); chk.s(unscale(f[1])); chk.s(unscale(f[2]));
        }
        chk.save(base + ".chk");
        Out anm = new Out();
        // Each group gets 5 bytes: short 1, byte 1 and the index of its frame. A group left at 0
        // in the array names frame 0.
        anm.s(groups.length);
        for (int frame : groups) {
            anm.s(1); anm.b(1); anm.s(frame);
        }
        anm.save(base + ".anm");
    }

    // main-bank groups that scenes use for their sprite elements
    static final int G_DOOR = 30, G_ITEM = 31, G_PERSON = 32, G_THING = 33, G_PLANT = 34, G_WATER = 35,
            G_TILE = 50, G_BLOCK_LOW = 60, G_BLOCK_HIGH = 61, G_WANDERER = 62;
    // puzzle tile colours, also used by the key drawn beside the board
    static final int[] TILE_COLOURS = {0xE33, 0xE83, 0xEE3, 0x3C3, 0x3CC, 0x36E, 0x83E, 0xE3C};

    static void writeBanks() throws IOException {
        // Main bank. Image 3 is the only one that survives a scene change, so everything drawn
        // outside a scene's own elements (items, portraits 4 to 9) uses it. Image ids stay clear of
        // those that loadReferences corrects, tile ids of those that Animation.draw shifts.
        int[] tileImages = {10, 11, 13, 14, 15, 17, 18, 19};
        Map<Integer, Integer> colours = new HashMap<>();
        colours.put(3, 0xCCC);
        int[] objectColours = {0x742, 0xEC3, 0xB5C, 0x68A, 0x383, 0x38D};
        List<int[]> tiles = new ArrayList<>(), frames = new ArrayList<>();
        // Tile 0 and frame 0 are a 16 by 16 cut of image 3, and every group left unset in the
        // groups array below falls back to this frame.
        tiles.add(new int[] {3, 16, 16});
        frames.add(new int[] {0, 0, 0});
        // Frames 1 to 6 show images 4 to 9. tiles.size() - 1 is the tile just added, so with one
        // tile per frame the frame and tile indexes stay equal.
        for (int k = 0; k < 6; k++) {
            colours.put(4 + k, objectColours[k]);
            tiles.add(new int[] {4 + k, 16, 16});
            frames.add(new int[] {tiles.size() - 1, 0, 0});
        }
        // Frames 7 to 14 are 32 by 32 tiles in TILE_COLOURS order, the colours the puzzle scene's
        // key also uses.
        for (int k = 0; k < 8; k++) {
            colours.put(tileImages[k], TILE_COLOURS[k]);
            tiles.add(new int[] {tileImages[k], 32, 32});
            frames.add(new int[] {tiles.size() - 1, 0, 0});
        }
        colours.put(21, 0x4A4);
        colours.put(22, 0xC44);
        colours.put(24, 0x444);
        // Frames 15 and 16 are images 21 and 22, 26 by 25, in green and red.
        for (int[] t : new int[][] {{21, 26, 25}, {22, 26, 25}}) {
            tiles.add(t);
            frames.add(new int[] {tiles.size() - 1, 0, 0});
        }
        // Frame 17 is image 24, 14 by 24. Its offsets of -7 and -24 are minus half its width and
        // minus its height.
        tiles.add(new int[] {24, 14, 24});
        frames.add(new int[] {tiles.size() - 1, -7, -24});
        // 144 groups cover every group id up to 143 that the map's items name. Groups 30 to 35 map
        // to frames 1 to 6, and 50 to 57 to frames 7 to 14.
        int[] groups = new int[144];
        for (int k = 0; k < 6; k++) groups[G_DOOR + k] = 1 + k;
        for (int k = 0; k < 8; k++) groups[G_TILE + k] = 7 + k;
        groups[G_BLOCK_LOW] = 15;
        groups[G_BLOCK_HIGH] = 16;
        // Groups 62 and 63 both show frame 17.
        groups[G_WANDERER] = groups[G_WANDERER + 1] = 17;
        bank("", tiles.toArray(new int[0][]), frames.toArray(new int[0][]), groups, colours);

        // Characters' bank: 3c..3c+2 character c, 12/16/17/18 portraits, 13 to 15 the panels.
        // Image ids 0, 1, 2, 5 and 6 and tile id 3 are left out (corrections and shifts).
        Map<Integer, Integer> charColours = new HashMap<>();
        // Image 4 takes the panels' colour, and images 7 to 10 take the four characters' colours,
        // character c using image 7 + c.
        charColours.put(4, 0xDB8);
        int[] characterColours = {0x36C, 0xC63, 0x3A5, 0xA4A};
        for (int c = 0; c < 4; c++) charColours.put(7 + c, characterColours[c]);
        // Tiles 0 to 2 are panels cut from image 4. Tile 3 is a 1 by 1 cut that no frame points
        // at, which keeps frames off tile id 3. Tiles 4 to 7 are 16 by 27 figures and tiles 8 to
        // 11 are 16 by 16 squares, both from images 7 to 10.
        int[][] charTiles = {{4, 34, 34}, {4, 36, 34}, {4, 240, 80}, {4, 1, 1},
                {7, 16, 27}, {8, 16, 27}, {9, 16, 27}, {10, 16, 27}, {7, 16, 16}, {8, 16, 16}, {9, 16, 16}, {10, 16, 16}};
        // Frames 0 to 3 draw the figures at -8, -27, minus half the width and the full height.
        // Frames 4 to 7 draw the small squares at -4, -8. Frames 8, 9 and 10 draw the panels, the
        // 240 by 80 one at -120, -80.
        int[][] charFrames = {{4, -8, -27}, {5, -8, -27}, {6, -8, -27}, {7, -8, -27},
                {8, -4, -8}, {9, -4, -8}, {10, -4, -8}, {11, -4, -8}, {1, -36, 0}, {0, 0, 0}, {2, -120, -80}};
        // Groups 3c to 3c + 2 all show frame c, character c's figure. The portrait groups are 17
        // for frame 4 (image 7, character 0), 16 for frame 5, 12 for frame 6 and 18 for frame 7.
        // Groups 13 to 15 are frames 8 to 10.
        int[] charGroups = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 6, 8, 9, 10, 5, 4, 7};
        bank("chars/", charTiles, charFrames, charGroups, charColours);
    }

    // ---- font: glyphs for codes 33 to 94 -----------------------------------------------------

    static void writeFont() throws Exception {
        // The font file must exist at this path, or createFont throws. Glyphs are drawn at 10
        // points into 20 by 20 cells with the baseline at y 15.
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"))
                .deriveFont(10f);
        // The 62 glyphs cover codes 33 ('!') to 94 ('^'); space, code 32, is left out.
        int n = 62, cell = 20, base = 15;
        BufferedImage[] glyphs = new BufferedImage[n];
        int[][] box = new int[n][4];
        for (int i = 0; i < n; i++) {
            String ch = String.valueOf((char) (33 + i));
            // '&' marks "more" in the message box; it is drawn as an arrow
            if (ch.equals("&") && font.canDisplay('\u25BA')) ch = "\u25BA";
            BufferedImage img = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(font);
            g.setColor(Color.BLACK);
            g.drawString(ch, 2, base);
            // The ink box counts only pixels more than 0x60 opaque, the same cut the sheet uses
            // below, so faint antialiased edges drop out of both.
            int x0 = cell, y0 = cell, x1 = -1, y1 = -1;
            for (int y = 0; y < cell; y++)
                for (int x = 0; x < cell; x++)
                    if ((img.getRGB(x, y) >>> 24) > 0x60) {
                        x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                    }
            glyphs[i] = img;
            box[i] = new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
        }
        // Vertical offsets are measured from the top of 'A'. A glyph whose ink starts two rows
        // lower gets 2; one starting a row higher gets -1, written as byte 0xFF.
        int capTop = box['A' - 33][1];
        // Glyphs pack left to right into a 128 by 64 sheet, with rows 14 pixels apart and one
        // pixel between glyphs.
        BufferedImage sheet = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        Out spr = new Out();
        // font_6.spr starts with byte 1, shorts 0 and 0, and the glyph count. Then 4 bytes per
        // glyph follow: sheet x, y, width and height, each of which must fit a byte.
        spr.b(1); spr.s(0); spr.s(0); spr.s(n);
        int x = 0, y = 0;
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            int[] b = box[i];
            // A glyph that would cross the right edge starts a new row.
            if (x + b[2] > 128) { x = 0; y += 14; }
            for (int yy = 0; yy < b[3]; yy++)
                for (int xx = 0; xx < b[2]; xx++) {
                    int p = glyphs[i].getRGB(b[0] + xx, b[1] + yy);
                    // Pixels are copied as opaque black or fully transparent.
                    sheet.setRGB(x + xx, y + yy, (p >>> 24) > 0x60 ? 0xFF000000 : 0);
                }
            spr.b(x); spr.b(y); spr.b(b[2]); spr.b(b[3]);
            offsets[i] = b[1] - capTop;
            x += b[2] + 1;
        }
        // A second table follows, n records of three bytes: two zeros and the glyph's vertical
        // offset.
        spr.s(n);
        for (int i = 0; i < n; i++) { spr.b(0); spr.b(0); spr.b(offsets[i]); }
        spr.save("font_6.spr");
        ImageIO.write(sheet, "png", new File(OUT, "font_6.png"));
    }

    // ---- MIDI ---------------------------------------------------------------------------------

    static void writeMidi(String name, int[] notes) throws IOException {
        Out track = new Out();
        for (int note : notes) {
            // Each note is a note-on on channel 1 at velocity 100 with delta 0, and a note-off 96
            // ticks later. A delta of 96 fits one variable-length byte, as any value below 128
            // does.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0});
        }
        // This is the end-of-track meta event.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        Out midi = new Out();
        midi.write("MThd".getBytes());
        // The header chunk has length 6, format 0, one track and 96 ticks per quarter note, so
        // each note lasts a quarter.
        midi.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        midi.write("MTrk".getBytes());
        int len = track.size();
        // MIDI lengths are big-endian, so the track length is written byte by byte here, not
        // through Out.s.
        midi.write(new byte[] {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
        track.writeTo(midi);
        midi.save(name);
    }

    // ---- strings.res: 385 two-byte offsets after the table, then '\0'-ended texts ----------

    static final String[] S = new String[385];

    /** The id of a text of this file's own (a label or a hint), taken from the unused ids. */
    static int str(String text) {
        // A text already in S, whether fixed or claimed earlier, keeps its id. Map items such as
        // Rope therefore resolve to fixed id 171, and repeated labels such as Back to the menu
        // share one id.
        for (int i = 3; i < S.length; i++)
            if (text.equals(S[i])) return i;
        // Otherwise the first null id from 3 up is claimed, so ids 0 to 2 are never handed out.
        // menus runs first, and its first text, Valley Adventure, takes id 3.
        for (int i = 3; i < S.length; i++)
            if (S[i] == null) { S[i] = text; return i; }
        throw new IllegalStateException("no free string id");
    }

    static void writeStrings() throws IOException {
        Out table = new Out(), data = new Out();
        // For each of the 385 ids, the table holds the offset of its text counted from the start
        // of the text data, not of the file. S[0] is null and writes an empty text at offset 0.
        // Offsets are shorts, so all texts together must stay under 64 KB.
        for (String s : S) {
            table.s(data.size());
            // Line breaks become the two characters backslash and n. ISO-8859-1 keeps one byte per
            // character and replaces any character outside it with '?'.
            data.write((s == null ? "" : s.replace("\n", "\\n")).getBytes("ISO-8859-1"));
            data.b(0);
        }
        // The texts follow straight after the 770-byte offset table.
        data.writeTo(table);
        table.save("strings.res");
    }

    /**
     * Holds the texts at the ids the game and its script cite by number; WandererTest, for one,
     * expects body 289 when the wanderer catches a character.
     */
    static void fixedStrings() {
        String[][] t = {
            {"1", ""}, {"2", "Dice with the fox"}, {"44", "5 choose, 9 use held item"},
            {"53", "A fallen branch blocks the path to the meadow."},
            {"93", "Honey"}, {"94", "The stall keeper takes the prize cup and gives a jar of honey for it."},
            {"165", "Morning in the garden"},
            {"166", "What a lovely day! All four friends are out in the garden."},
            {"167", "Move the cursor with the arrow keys. Press 5 to walk to a spot, or to look at or use the thing under "
                    + "the cursor. Press 1 to open the friends menu and switch between the four friends: each of them can do "
                    + "things the others cannot. Press 3 to open the map, where you choose the item to hold and travel to "
                    + "places. Press 9 to use the held item on a thing. Hold up or down to scroll a long message."},
            {"168", "Press 0 to save the game and go back to the menu."},
            {"171", "Rope"}, {"172", "A coil of rope. It might come in handy."},
            {"175", "A small key"}, {"176", "There was a small key buried in the flower bed!"},
            {"177", "The bench"}, {"178", "A good place for a rest, but there is work to do."},
            {"179", "The flower bed"}, {"180", "The soil looks soft. Something may be buried here."},
            {"181", "The old well"}, {"182", "It is very deep. A cool breeze comes up from below."},
            {"183", "Birds"}, {"184", "The birds are singing in the tree tops."},
            {"185", "Notice board"}, {"186", "A note says: the old crate by the shed hides something."},
            {"187", "Clouds"}, {"188", "Fluffy clouds drift over the meadow."},
            {"189", "The cliff"}, {"190", "It is far too steep to climb."},
            {"191", "We need something to climb with."}, {"192", "A ladder would help."},
            {"193", "The ladder"}, {"194", "The ladder reaches the top of the cliff."},
            {"196", "It will not budge. There is a small hole beside it."},
            {"197", "Tall grass"}, {"198", "The grass tickles."},
            {"199", "A stump"}, {"200", "Somebody cut this tree long ago."},
            {"204", "The stranger"}, {"208", "I am off to the mill by the village. Come and see me there."},
            {"211", "Mushrooms"}, {"212", "Better not eat these."},
            {"213", "The trader"}, {"214", "I would give a lot for a silver bell."},
            {"215", "The trader"}, {"216", "Thank you for the bell! I hope the lantern serves you well."},
            {"217", "A fair trade"}, {"218", "The trader takes the silver bell and hands over a lantern."},
            {"219", "The fireplace"}, {"220", "Warm and cosy."},
            {"221", "Barrels"}, {"222", "Old barrels, all of them empty."},
            {"223", "Reeds"}, {"224", "The reeds rustle in the wind."},
            {"225", "The boat"}, {"226", "A little rowing boat."}, {"228", "It has no oars, so it stays here."},
            {"229", "I love honey. Do you have any?"}, {"230", "Thank you again for the honey!"},
            {"231", "Honey! Here, take this warm blanket for it."},
            {"234", "The weaver"}, {"235", "Brr, my cottage is so cold. A warm blanket would help."},
            {"238", "It is good to see you again."},
            {"239", "A blanket! How kind of you."},
            {"240", "Here is the key of the bridge by the market."},
            {"241", "The bridge keeper only lets those pass who beat the stack machine."},
            {"242", "The bridge is locked. The weaver has the key."},
            {"244", "Thanks for the oil. I still need a lantern."},
            {"246", "Here is a lantern."},
            {"247", "Thanks for the lantern. I still need some oil."},
            {"248", "Oil! That was the last thing I needed."},
            {"249", "The stack machine works again."},
            {"250", "The stack machine is broken."},
            {"251", "Press 4, 5 and 6 to take a block off the left, middle and right stack. Keep them low until the bar runs out!"},
            {"253", "You beat my machine. Well done!"},
            {"254", "A pretty shell lies in the grass."},
            {"255", "A pine cone"}, {"256", "You pick a pine cone."},
            {"257", "An iron pin"}, {"258", "It was under the branch all along."},
            {"259", "A handle"}, {"260", "A wooden handle. It needs a blade."},
            {"261", "An oil can"}, {"262", "There is still some oil in it."},
            {"263", "A blade"}, {"264", "A saw blade without a handle."},
            {"265", "The crate"}, {"266", "With a big push the crate slides aside. There is a cellar door behind it!"},
            {"267", "The cellar door"},
            {"271", "A ladder"}, {"272", "A sturdy wooden ladder."},
            {"273", "Hmm"}, {"274", "Oops"}, {"275", "That does not work."}, {"276", "Nothing happens."},
            {"277", "That is not the right thing."},
            {"278", "The game"}, {"279", "Game over"},
            {"280", "Come back with a token and play again."}, {"281", "I did it!"},
            {"282", "Splendid! The bridge keeper will let you pass now."},
            {"283", "The stacks toppled over. Try again!"},
            {"284", "Level two. The fox rolls faster now."}, {"285", "Level three. Last round!"},
            {"286", "You beat the fox! He gives you his prize cup."}, {"287", "The fox wins this time."},
            {"288", "5 rolls the die, 5 again stops it and 5 moves. Red squares cost a life, green ones give one. Get round the board first!"},
            {"289", "The wanderer caught you and took you back to the market."},
            {"290", "The door has a strange sliding lock. You do not know how it works."},
            {"291", "Click! The tiles are in order."}, {"292", "The door swings open."},
            {"293", "You leave the sliding lock for now."}, {"294", "The lock is already open."},
            {"295", "Take the ferry to the island whenever you like."},
            {"296", "A small gift box, a thank-you from the machine."},
            {"297", "The net brings up an old note."},
            {"298", "The signpost says: island this way."},
            {"299", "The note explains the sliding lock: put the tiles in order, one to eight, row by row."},
            {"300", "A token"}, {"301", "A red token for the stack machine."}, {"302", "A blue token for the stack machine."},
            {"303", "Token"}, {"304", "The red token has been used."}, {"305", "The blue token has been used."},
            {"306", "A shell for my collection!"}, {"307", "A feather for my collection!"},
            {"308", "A pine cone for my collection!"}, {"309", "A glass bead for my collection!"},
            {"310", "My collection is complete. Look, the lighthouse on the island is lit again!"},
            {"311", "The light of the lighthouse shines over the island."},
            {"312", "Everything is done."}, {"313", "Thank you all. Come aboard for a trip around the island."},
            {"314", "Let's go!"},
            {"357", "Only Bea can do that."}, {"358", "Bea should try this."},
            {"359", "Only Arlo can do that."}, {"360", "Arlo should try this."},
            {"361", "Only Dina can do that."}, {"362", "Dina should try this."},
            {"363", "Only Cole can do that."}, {"364", "Cole should try this."},
            {"375", "Arlo"}, {"376", "Bea"}, {"377", "Cole"}, {"378", "Dina"},
            {"382", "A lantern! That was the last thing I needed."},
            {"383", "Oil, thank you. Now bring me a lantern."},
            {"384", "My stack machine is broken. I need oil and a lantern to mend it."},
        };
        // In each pair the first field is the id and the second the text; ids not listed stay null
        // until str claims them.
        for (String[] e : t) S[Integer.parseInt(e[0])] = e[1];
    }

    // ---- x.scf: a leading short, one offset per scene, then each scene ----------------------

    /** A scene: element records of 12 shorts, nodes and edges. Positions are screen pixels. */
    static class Scene {
        /**
         * write uses index to decide whether sprite sizes are scaled, and only scene 0 scales
         * them.
         */
        final int index;
        /**
         * Element records follow el's parameters in order: type, flags, x, y, id, width, height,
         * colour, use entry, text id, var, look entry. An element's number is its position in this
         * list, which is why the fillers pad it to reach fixed indexes.
         */
        final List<int[]> els = new ArrayList<>();
        /**
         * Nodes hold x, y and a kind written as a byte. Edges hold pairs of node indexes. slots
         * records every place slot has handed out.
         */
        final List<int[]> nodes = new ArrayList<>();
        final List<int[]> edges = new ArrayList<>();
        final List<int[]> slots = new ArrayList<>();

        Scene(int index) { this.index = index; }

        int el(int type, int flags, int x, int y, int id, int w, int h, int colour, int use, int text, int var, int look) {
            els.add(new int[] {type, flags, x, y, id, w, h, colour, use, text, var, look});
            return els.size() - 1;
        }

        void rect(int flags, int x, int y, int w, int h, int colour, boolean fill) {
            // A rectangle is type 2 with no use or look entry; its text field carries 1 for filled
            // and 0 for an outline.
            el(2, flags, x, y, 0, w, h, colour, -1, fill ? 1 : 0, 0, -1);
        }

        /** A text; align 0 centred, 2 left; wrap 0 for none. */
        void text(int x, int y, String s, int align, int wrap, int var) {
            // Texts are type 1, with align and wrap carried in the width and height fields. Flag
            // 1, set only when var is 0, shows the text always; otherwise it shows by var, as the
            // ending's pages do.
            el(1, var == 0 ? 1 : 0, x, y, 0, align, wrap, 0, -1, str(s), var, -1);
        }

        /** A menu item: a centred label and its focus frame, selectable and shown while focused. */
        void item(int y, String label, String hint, int entry, boolean first) {
            text(120, y, label, 0, 0, 0);
            // The focus frame sits 4 px below the label's y, 120 px wide from x 60. It runs entry
            // on fire and carries the hint as its text. The first item gets flags 3, selectable
            // and shown; the rest get 2.
            el(2, first ? 3 : 2, 60, y + 4, 0, 120, 16, 0x933, entry, str(hint), 0, -1);
        }

        /**
         * Pads with invisible 1 by 1 outlines so that the next element gets index upTo; if the
         * list already has upTo or more, it adds nothing.
         */
        void filler(int upTo) {
            while (els.size() < upTo) rect(0, 0, 0, 1, 1, 0, false);
        }

        /** The 8 by 6 grid of nodes of the game scenes; nodes 0 to 3 are the characters' homes. */
        void grid() {
            // Node n lies at x 18 + 29 (n mod 8), y 52 + 36 (n / 8), so node 42, column 2 and row
            // 5, is at 76, 232. Every grid node has kind 0.
            for (int n = 0; n < 48; n++) nodes.add(new int[] {18 + 29 * (n % 8), 52 + 36 * (n / 8), 0});
            // Each node links to its right and lower neighbours, giving 42 edges across and 40
            // down, 82 in all, which fits write's byte count.
            for (int n = 0; n < 48; n++) {
                if (n % 8 < 7) edges.add(new int[] {n, n + 1});
                if (n < 40) edges.add(new int[] {n, n + 8});
            }
        }

        /**
         * An object near node (or anywhere for -1): a sprite shown by spriteVar (or always, for 0)
         * and a hotspot selectable by hotVar (or always) that runs use (fire) and look (key 9).
         */
        void obj(String name, int group, int node, int spriteVar, int hotVar, int use, int look) {
            // A var of -1 leaves that element out. The 16 by 16 sprite and the 15 by 15 hotspot
            // share one place.
            int[] at = slot(node);
            if (spriteVar >= 0) el(0, spriteVar == 0 ? 1 : 0, at[0], at[1], group, 16, 16, 0, -1, str(name), spriteVar, -1);
            if (hotVar >= 0) el(2, hotVar == 0 ? 2 : 0, at[0], at[1], 0, 15, 15, 0, use, str(name), hotVar, look);
        }

        /** A sprite that is selectable itself, shown and selectable by one var (or always). */
        void thing(String name, int group, int node, int var, int use, int look) {
            int[] at = slot(node);
            // When var is 0, flags 3 make the thing shown and selectable at once; otherwise var
            // controls both.
            el(0, var == 0 ? 3 : 0, at[0], at[1], group, 16, 16, 0, use, str(name), var, look);
        }

        /** A free place between four nodes, next to the given node where one is free. */
        int[] slot(int node) {
            // Places lie on a 7 by 5 grid at x 24 + 29c, y 62 + 36r, and their centres, 8 px in,
            // sit midway between four nodes. The free place nearest by x plus y distance wins, the
            // first found on a tie; for node -1, the first free place in reading order wins. For
            // node 4 at 134, 52, place 140, 62 is 14 + 18 = 32 away, so a second object there gets
            // 111, 62 at 33.
            int[] best = null;
            int bestDistance = Integer.MAX_VALUE;
            for (int r = 0; r < 5; r++)
                for (int c = 0; c < 7; c++) {
                    int x = 24 + 29 * c, y = 62 + 36 * r;
                    boolean taken = false;
                    for (int[] s : slots) taken |= s[0] == x && s[1] == y;
                    if (taken) continue;
                    int d = node < 0 ? r * 7 + c : Math.abs(nodes.get(node)[0] - (x + 8)) + Math.abs(nodes.get(node)[1] - (y + 8));
                    if (d < bestDistance) { bestDistance = d; best = new int[] {x, y}; }
                }
            // Each call claims a place, so two objects at one node never share one; the village's
            // cellar door elements share a place by calling slot once. Once all 35 places are
            // claimed, best stays null.
            slots.add(best);
            return best;
        }

        /**
         * A scene body is a short element count, 12 shorts per element, a byte node count, two
         * shorts and a kind byte per node, a byte edge count, and byte pairs. Counts and node
         * indexes must stay below 256.
         */
        void write(Out o) {
            // Scene 1 gets one slot more than its records; the loader allocates it itself.
            o.s(els.size());
            for (int[] e : els) {
                int type = e[0];
                // Positions are always scaled. Sizes are scaled for type 2 and above, and for
                // sprites only on the map. For texts only the wrap in field 6 is scaled, not the
                // align in field 5.
                boolean scaleSize = type >= 2 || (type == 0 && index == 0);
                // Scaling works on a copy, so els keep screen pixels.
                int[] v = e.clone();
                v[2] = up(e[2]);
                v[3] = up(e[3]);
                if (scaleSize) { v[5] = up(e[5]); v[6] = up(e[6]); }
                if (type == 1) v[6] = up(e[6]);
                for (int x : v) o.s(x);
            }
            o.b(nodes.size());
            for (int[] n : nodes) { o.s(up(n[0])); o.s(up(n[1])); o.b(n[2]); }
            o.b(edges.size());
            for (int[] e : edges) { o.b(e[0]); o.b(e[1]); }
        }

        /** The file value that loadLayout's * 75 / 100 turns back into px. */
        static int up(int px) {
            // Rounds px times 4/3 to the nearest value: up(240) = 962 / 3 = 320, and 320 * 75 /
            // 100 = 240; up(29) = 39, and 39 * 75 / 100 = 29. Zero stays 0, so a wrap of 0 still
            // means none.
            return px <= 0 ? px : (px * 4 + 2) / 3;
        }
    }

    /**
     * Item n is index n. Its map sprite shows by var 300 + n, the var ScriptTest sees opcode 300 9
     * set as 309.
     */
    static final String[] ITEMS = {"Small key", "Rope", "Handle", "Blade", "Saw", "Iron pin", "Trowel",
            "Lantern", "Shell", "Feather", "Pebble", "Honey jar", "Silver bell", "Old note", "Fishing net",
            "Prize cup", "Blanket", "Ladder", "Oil can", "Pine cone", "Glass bead", "Compass", "Red token",
            "Blue token"};
    // the entry that selects item n on the map (21 is read as 4 by runScript, so item 2 uses 33)
    static final int[] SELECT = {3, 8, 33, 34, 28, 23, 12, 27, 38, 36, -1, 35, 39, 31, 30, 24, 37, 25, 26,
            22, 29, 32, 134, 135};
    /**
     * None of these group ids is set in writeBanks' groups array, so every item sprite resolves to
     * frame 0, the 16 by 16 cut of image 3.
     */
    static final int[] ITEM_GROUPS = {6, 19, 11, 12, 5, 20, 2, 4, 16, 14, 15, 13, 18, 17, 8, 0, 15, 1, 3, 21,
            7, 10, 142, 143};

    static void writeScenes() throws IOException {
        // There are 27 scenes, indexes 0 to 26, each filled by one of the builders below.
        Scene[] s = new Scene[27];
        for (int i = 0; i < s.length; i++) s[i] = new Scene(i);
        // menus runs before map, game and minigames, so its labels claim the lowest free string
        // ids.
        menus(s);
        map(s[0]);
        game(s);
        minigames(s);
        Out o = new Out();
        o.s(s.length);
        // Offsets count from the start of the file. The count and 27 offsets take 56 bytes, so
        // scene 0 starts at 56.
        int at = 2 + 2 * s.length;
        List<Out> bodies = new ArrayList<>();
        for (Scene scene : s) {
            Out body = new Out();
            scene.write(body);
            o.s(at);
            at += body.size();
            bodies.add(body);
        }
        // The bodies follow the offset table in scene order, matching the offsets just written.
        for (Out body : bodies) body.writeTo(o);
        o.save("x.scf");
    }

    static void menus(Scene[] s) {
        // Scene 25 is the first scene the game shows, as StartTest checks.
        Scene logo = s[25];
        logo.text(120, 130, "Valley Adventure", 0, 0, 0);
        logo.text(120, 150, "a little game about four friends", 0, 0, 0);

        Scene sound = s[24];
        sound.rect(1, 0, 0, 240, 320, 0xDDB, true);
        sound.text(120, 100, "Play with sound?", 0, 0, 0);
        // Yes runs entry 144 and, as the first item, starts focused; StartTest expects 144 under
        // focus.
        sound.item(140, "Yes", "Sound on", 144, true);
        sound.item(164, "No", "Sound off", 145, false);

        Scene title = s[20];
        title.rect(1, 0, 0, 240, 320, 0x9CE, true);
        title.rect(1, 30, 90, 180, 60, 0xFFD, true);
        title.text(120, 104, "Valley Adventure", 0, 0, 0);

        Scene menu = s[1];
        menu.rect(1, 0, 0, 240, 240, 0xDDB, true);
        menu.text(120, 40, "Valley Adventure", 0, 0, 0);
        // New game runs entry 2 and Continue runs 142, the item SaveTest picks to reload.
        menu.item(76, "New game", "Start a new adventure", 2, true);
        menu.item(100, "Continue", "Go on with the saved game", 142, false);
        menu.item(124, "Options", "Sound and vibration", 125, false);
        menu.item(148, "Help", "How to play", 126, false);
        menu.item(172, "About", "About this game", 127, false);
        menu.item(196, "Exit", "Leave the game", 128, false);

        Scene overwrite = s[22];
        overwrite.rect(1, 0, 0, 240, 240, 0xDDB, true);
        // The text is centred and wraps at 200 px.
        overwrite.text(120, 60, "Start a new game? The saved game will be lost.", 0, 200, 0);
        overwrite.item(120, "Yes", "Start again", 143, true);
        overwrite.item(144, "No", "Back to the menu", 131, false);

        // Options: 8 hands its focus to 16, which loadLayout puts in 8's place, and 15 goes to
        // 13's place; the on and off labels show through vars 200 to 203.
        Scene options = s[2];
        options.rect(1, 0, 0, 240, 240, 0xDDB, true);
        options.text(120, 40, "Options", 0, 0, 0);
        options.text(90, 90, "Sound", 0, 0, 0);
        options.text(90, 120, "Vibration", 0, 0, 0);
        options.text(120, 170, "Back", 0, 0, 0);
        // The indexes so far are 0 for the background and 1 to 4 for the labels; fillers 5 and 6
        // put the sound frame at 7 and the vibration frame at 8.
        options.filler(7);
        options.el(2, 3, 40, 94, 0, 160, 16, 0x933, 129, str("Switch sound on or off"), 0, -1);
        options.el(2, 2, 40, 124, 0, 160, 16, 0x933, 130, str("Switch vibration on or off"), 0, -1);
        // Fillers 9 and 10 put sound's On and Off at 11 and 12, both at 170, 90, so var 200 or 201
        // picks the one that shows; SoundAnswerTest sees 0 and 1 after No.
        options.filler(11);
        options.text(170, 90, "On", 0, 0, 200);
        options.text(170, 90, "Off", 0, 0, 201);
        options.text(170, 120, "On", 0, 0, 202);
        // Filler 14 puts vibration's Off text at 15 and the second vibration frame at 16, both at
        // 0, 0 as loadLayout moves them; Back's frame becomes 17.
        options.filler(15);
        options.text(0, 0, "Off", 0, 0, 203);
        options.el(2, 2, 0, 0, 0, 160, 16, 0x933, 130, str("Switch vibration on or off"), 0, -1);
        options.el(2, 2, 60, 174, 0, 120, 16, 0x933, 131, str("Back to the menu"), 0, -1);

        Scene help = s[3];
        help.rect(1, 0, 0, 240, 240, 0xDDB, true);
        help.text(120, 20, "Help", 0, 0, 0);
        // The help text is left-aligned from x 10 and wraps at 220 px.
        help.text(10, 40, "Help the four friends on their way through the valley. Arrows move the cursor, 5 walks or looks, "
                + "9 uses the item you hold. 1 switches friends, 3 opens the map, where you choose items. "
                + "0 saves and goes back to the menu.", 2, 220, 0);
        help.item(196, "Back", "Back to the menu", 131, true);

        // About: 10 is the back label, 12 the text that drawDialog shows below element 8.
        Scene about = s[23];
        about.rect(1, 0, 0, 240, 240, 0xDDB, true);
        // Fillers take 1 to 7, and the invisible outline at 8 has the y of 30 that places the
        // text. Filler 9 then puts Back at 10, its frame at 11 and the text at 12.
        about.filler(8);
        about.rect(0, 0, 30, 1, 1, 0, false);
        about.filler(10);
        about.text(180, 200, "Back", 0, 0, 0);
        about.el(2, 3, 150, 206, 0, 60, 16, 0x933, 131, str("Back to the menu"), 0, -1);
        // The line breaks reach strings.res as backslash and n.
        about.text(7, 0, "A small game\nabout four\nfriends in a\ngreen valley.\nMade for phones.", 2, 0, 0);

        // The ending: three pages through vars 120 to 122, turned by entry 146.
        Scene end = s[26];
        end.rect(1, 20, 30, 200, 200, 0xFFD, true);
        // The three pages share one spot and differ only in their var, 120 to 122, so whichever
        // var is set decides the page.
        end.text(30, 40, "The ferry takes the four friends round the island under the light of the lighthouse.", 2, 180, 120);
        end.text(30, 40, "Back home, they tell everyone in the valley about their day.", 2, 180, 121);
        end.text(30, 40, "The end. Thank you for playing!", 2, 180, 122);
        end.item(200, "Next", "Turn the page", 146, true);
    }

    static void map(Scene map) {
        // The map is scene 0, the one scene where write also scales sprite sizes.
        map.rect(1, 0, 0, 240, 240, 0xEDB, true);
        map.text(120, 14, "Map", 0, 0, 0);
        // Hilltop runs entry 43 and Village runs 90; both buttons are shown and selectable from
        // the start, and SwitchAcrossScenesTest travels with Village to scene 10.
        map.el(2, 3, 20, 50, 0, 90, 24, 0x742, 43, str("Hilltop"), 0, -1);
        map.text(65, 52, "Hilltop", 0, 0, 0);
        map.el(2, 3, 130, 50, 0, 90, 24, 0x742, 90, str("Village"), 0, -1);
        map.text(175, 52, "Village", 0, 0, 0);
        map.text(120, 86, "Things you carry", 0, 0, 0);
        for (int n = 0; n < 24; n++) {
            // items 2 and 3 combine: with one held, key 9 on the other
            int look = n == 3 ? 60 : n == 2 ? 61 : -1;
            // Items sit six to a row, 32 px apart, with 30 px between rows, so item 9 is at 126,
            // 140. Flags 0 make each sprite show and be selectable only by var 300 + n.
            map.el(0, 0, 30 + 32 * (n % 6), 110 + 30 * (n / 6), ITEM_GROUPS[n], 16, 16, 0, SELECT[n], str(ITEMS[n]), 300 + n, look);
        }
    }

    static Scene game(Scene s, int colour) {
        // grid must come before any slot call, since slot measures against the nodes; the
        // background rectangle becomes element 0.
        s.grid();
        s.rect(1, 0, 0, 240, 240, colour, true);
        return s;
    }

    static void game(Scene[] s) {
        Scene garden = game(s[4], 0x9D7);
        // The Basket shows and selects by var 32 and runs entry 10, the thing SaveTest uses.
        garden.thing("Basket", G_THING, 4, 32, 10, -1);
        // The two Flower bed objects take separate places next to node 11. The first is always
        // drawn and has a hotspot selectable by var 20; the second is only a sprite, shown by var
        // 21.
        garden.obj("Flower bed", G_PLANT, 11, 0, 20, 19, 6);
        garden.obj("Flower bed", G_PLANT, 11, 21, -1, -1, -1);
        garden.thing("Small key", G_ITEM, 11, 22, 4, -1);
        garden.obj("Rope", G_ITEM, 4, 23, 25, 5, -1);
        garden.thing("Chest", G_THING, 9, 26, -1, 7);
        garden.obj("Open chest", G_THING, 9, 27, -1, -1, -1);
        garden.obj("Hedge", G_PLANT, 10, 0, 0, -1, 9);
        garden.thing("Gap in the hedge", G_DOOR, 10, 24, 11, -1);
        garden.obj("Bench", G_THING, 0, 0, 0, 20, -1);
        // The branch and the meadow path both run entry 63 and sit at neighbouring places around
        // node 12.
        garden.obj("Fallen branch", G_PLANT, 12, 28, 37, 63, 15);
        garden.obj("Branch", G_PLANT, 12, 38, -1, -1, -1);
        garden.obj("Path to the meadow", G_DOOR, 12, 0, 36, 63, -1);
        garden.thing("Iron pin", G_ITEM, 9, 29, 58, -1);

        Scene meadow = game(s[5], 0xAD6);
        meadow.obj("Gate to the garden", G_DOOR, 4, 0, 0, 13, -1);
        meadow.obj("Path to the garden", G_DOOR, 1, 0, 0, 14, -1);
        meadow.obj("Path to the forest", G_DOOR, 12, 0, 0, 18, -1);
        meadow.obj("Ladder", G_ITEM, 1, 59, 60, 54, -1);
        meadow.obj("Old well", G_WATER, 3, 0, 0, 50, -1);
        // Node -1 takes the first free place in reading order.
        meadow.obj("Clouds", G_THING, -1, 0, 0, 51, -1);
        meadow.obj("Tall grass", G_PLANT, 12, 0, 0, 55, -1);
        meadow.obj("Stump", G_PLANT, 8, 0, 0, 56, -1);

        Scene forest = game(s[6], 0x6A5);
        forest.obj("Path to the meadow", G_DOOR, 14, 0, 0, 44, -1);
        forest.obj("Cliff", G_THING, 4, 0, 0, 41, 42);
        forest.obj("Path to the village", G_DOOR, 7, 0, 0, 71, -1);
        forest.thing("Pine tree", G_PLANT, 6, 33, 57, -1);
        forest.obj("Birds", G_THING, -1, 0, 0, 52, -1);
        forest.obj("Mushrooms", G_PLANT, 8, 0, 0, 74, -1);

        Scene cellar = game(s[7], 0x987);
        cellar.obj("Stairs up", G_DOOR, 5, 0, 0, 69, -1);
        cellar.obj("Glass bead", G_ITEM, 11, 100, 101, 112, -1);
        cellar.obj("Barrels", G_THING, 17, 0, 0, 81, -1);

        Scene hill = game(s[8], 0xBD8);
        hill.obj("Down the cliff", G_DOOR, 4, 0, 0, 64, -1);
        hill.obj("Path to the lake", G_DOOR, 9, 0, 0, 65, -1);
        hill.obj("Stranger", G_PERSON, 0, 62, 61, 72, -1);
        hill.obj("Mushrooms", G_PLANT, 8, 0, 0, 75, -1);
        hill.obj("Shell", G_ITEM, 4, 92, 93, 139, -1);

        Scene lake = game(s[9], 0x8BD);
        lake.obj("Path to the hill", G_DOOR, 4, 0, 0, 66, -1);
        lake.obj("Path to the village", G_DOOR, 34, 0, 0, 67, -1);
        lake.obj("Fishing net", G_ITEM, 4, 102, 103, 113, -1);
        lake.obj("Reeds", G_PLANT, 5, 0, 0, 82, -1);
        // The two boats take separate places and run entries 83 and 84; both are always shown.
        lake.obj("Boat", G_WATER, 5, 0, 0, 83, -1);
        lake.obj("Boat", G_WATER, 5, 0, 0, 84, -1);

        Scene village = game(s[10], 0xCB8);
        village.obj("Path to the lake", G_DOOR, 4, 0, 0, 89, -1);
        village.obj("Road to the market", G_DOOR, 8, 0, 0, 87, -1);
        village.obj("Path to the forest", G_DOOR, 6, 0, 0, 53, -1);
        village.obj("Lane to the mill", G_DOOR, 6, 0, 0, 70, -1);
        village.obj("Gate to the mill", G_DOOR, 10, 0, 0, 97, -1);
        village.obj("Cottage", G_DOOR, 7, 0, 0, 68, -1);
        village.obj("Dice table", G_PERSON, 25, 0, 0, 98, -1);
        village.obj("Notice board", G_THING, 10, 0, 0, 45, -1);
        village.thing("Blade", G_ITEM, 7, 44, 59, -1);
        village.obj("Crate", G_THING, 7, 49, 50, 46, -1);
        // the cellar door: first tried (47), then opened (48) once the keyhole is done
        int[] door = village.slot(7);
        village.el(0, 0, door[0], door[1], G_DOOR, 16, 16, 0, -1, str("Cellar door"), 51, -1);
        village.el(0, 0, door[0], door[1], G_DOOR, 16, 16, 0, -1, str("Cellar door"), 57, -1);
        // All four door elements sit on the one place taken above: the sprites show by vars 51 and
        // 57, and the hotspots select by vars 52 and 55.
        village.el(2, 0, door[0], door[1], 0, 15, 15, 0, 47, str("Cellar door"), 52, -1);
        village.el(2, 0, door[0], door[1], 0, 15, 15, 0, 48, str("Cellar door"), 55, -1);
        village.obj("Keyhole", G_THING, 6, 53, 54, -1, 49);

        Scene cottage = game(s[11], 0xDCA);
        cottage.obj("Door out", G_DOOR, 5, 0, 0, 69, -1);
        cottage.obj("Stranger", G_PERSON, 0, 77, 76, 72, -1);
        cottage.obj("Handle", G_ITEM, 7, 40, 39, 17, -1);
        cottage.obj("Feather", G_ITEM, 23, 75, 74, 78, -1);
        cottage.obj("Fireplace", G_THING, 20, 0, 0, 77, -1);
        cottage.obj("Weaver", G_PERSON, 22, 0, 0, 100, 101);
        // With spriteVar -1 the loom is only a hotspot, selectable by var 112.
        cottage.obj("Loom", G_THING, 22, -1, 112, -1, -1);

        Scene mill = game(s[12], 0xBC9);
        mill.obj("Lane to the village", G_DOOR, 7, 0, 0, 71, -1);
        mill.obj("Stranger", G_PERSON, 21, 0, 0, 79, 110);
        mill.thing("Oil can", G_ITEM, 11, 43, 109, -1);
        mill.obj("Locked box", G_THING, 7, 104, 105, -1, 114);
        mill.obj("Open box", G_THING, 7, 106, -1, -1, -1);

        Scene market = game(s[13], 0xDB9);
        market.obj("Road to the village", G_DOOR, 0, 0, 0, 88, -1);
        market.obj("Dark woods", G_DOOR, 7, 0, 0, 91, -1);
        market.obj("Bridge", G_DOOR, 9, 0, 0, 85, -1);
        market.obj("Trader", G_PERSON, 13, 0, 0, 99, 102);
        market.obj("Tinker", G_PERSON, 15, 0, 0, 103, 105);
        // The Stack machine at node 14 runs entry 106; StackGameTest reaches scene 19 through it.
        market.obj("Stack machine", G_THING, 14, 0, 0, 106, 136);
        market.obj("Red token", G_ITEM, 19, 113, 114, 132, -1);
        market.obj("Blue token", G_ITEM, 13, 115, 116, 133, -1);
        market.obj("Honey stall", G_THING, 19, 0, 65, -1, 73);
        market.obj("Empty stall", G_THING, 19, 67, 66, -1, -1);
        // The gift box has no sprite, only a hotspot selectable by var 117.
        market.obj("Gift box", G_ITEM, 14, -1, 117, 115, -1);

        // The dark woods: 48 nodes for the wanderer, who starts at 44; elements 4 and 5 are its
        // sprites, drawn by the game and not by the scene.
        Scene woods = game(s[14], 0x574);
        // Background 0 and fillers 1 to 3 put the wanderer's two sprites at 4 and 5. Both sit at
        // 0, 0 because the game places them.
        woods.filler(4);
        woods.el(0, 0, 0, 0, G_WANDERER, 14, 24, 0, -1, str("Wanderer"), 0, -1);
        woods.el(0, 0, 0, 0, G_WANDERER + 1, 14, 24, 0, -1, str("Wanderer"), 0, -1);
        woods.obj("Path to the market", G_DOOR, 0, 0, 0, 92, -1);
        // The Silver bell shows and selects by var 95, which WandererTest finds at 3 after the
        // catch.
        woods.thing("Silver bell", G_ITEM, 44, 95, 111, -1);

        Scene river = game(s[15], 0x7BC);
        river.obj("Bridge back", G_DOOR, 0, 0, 0, 92, -1);
        river.obj("Ferryman", G_PERSON, 10, 0, 0, 80, -1);
        river.obj("Ferry", G_DOOR, 21, 0, 0, 93, -1);
        river.obj("Signpost", G_THING, 8, 0, 0, 124, -1);

        Scene island = game(s[16], 0xCDA);
        island.obj("Ferry back", G_DOOR, 0, 0, 0, 94, -1);
        island.obj("Rocky path", G_DOOR, 12, 0, 0, 95, -1);
        island.obj("Sliding lock", G_THING, 14, 0, 0, 123, -1);
        island.obj("Guard", G_PERSON, 21, 343, 344, -1, -1);
        island.obj("Guard", G_PERSON, 21, 345, 346, -1, -1);
        island.obj("Open door", G_DOOR, 14, 109, 108, -1, -1);
        island.obj("Lighthouse", G_THING, 10, 110, 111, 141, -1);

        Scene cliffs = game(s[17], 0xAAB);
        cliffs.obj("Rocky path back", G_DOOR, 12, 0, 0, 96, -1);
        // The hermit is always shown and selectable but runs nothing on fire, only its look entry,
        // 140.
        cliffs.obj("Hermit", G_PERSON, 10, 0, 0, -1, 140);
    }

    static void minigames(Scene[] s) {
        // Board game: 16 squares round the board; kind 0 costs a life, 1 nothing, 2 gives one.
        Scene board = s[18];
        board.rect(1, 0, 0, 240, 240, 0xEEC, true);
        // Three squares are kind 0 and three are kind 2, spread round the ring.
        int[] kinds = {1, 1, 0, 1, 2, 1, 0, 1, 1, 2, 1, 0, 1, 1, 2, 1};
        // Board cells walked clockwise from the top left of a 5 by 5 board: along the top, down
        // the right side, back along the bottom, up the left.
        int[][] ring = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 4}, {2, 4},
                {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
        for (int n = 0; n < 16; n++) {
            // Column 4 gives x 216, so 24 px squares centred from 24 to 216 span 12 to 228.
            int x = 24 + 48 * ring[n][0], y = 24 + 48 * ring[n][1];
            // The kind goes out as the node's byte, and this scene has no edges.
            board.nodes.add(new int[] {x, y, kinds[n]});
            board.rect(1, x - 12, y - 12, 24, 24, kinds[n] == 0 ? 0xE66 : kinds[n] == 2 ? 0x6C6 : 0xBBB, true);
        }

        // Stack game: 55 and 56 are the blocks, drawn by the game.
        Scene stack = s[19];
        stack.rect(1, 0, 0, 240, 240, 0xDDE, true);
        // Column outlines stand at x 19, 103 and 187, 29 wide and 218 high.
        for (int c = 0; c < 3; c++) stack.rect(1, 84 * c + 19, 20, 29, 218, 0x99A, false);
        // Background 0, columns 1 to 3 and fillers 4 to 54 put the blocks at 55, group 61 in red,
        // and 56, group 60 in green.
        stack.filler(55);
        stack.el(0, 0, 0, 0, G_BLOCK_HIGH, 26, 25, 0, -1, str("Block"), 0, -1);
        stack.el(0, 0, 0, 0, G_BLOCK_LOW, 26, 25, 0, -1, str("Block"), 0, -1);

        // Sliding puzzle: 11 to 18 are tiles 1 to 8, drawn by the game; the key beside the board
        // shows the solved order.
        Scene puzzle = s[21];
        puzzle.rect(1, 0, 0, 240, 240, 0xDDE, true);
        puzzle.text(120, 24, "Sliding lock", 0, 0, 0);
        puzzle.rect(1, 63, 62, 105, 105, 0x333, true);
        // The key puts tile t at x 184 + 16 (t mod 3), y 70 + 16 (t / 3), so tile 7 is at 200,
        // 102.
        for (int t = 0; t < 8; t++) puzzle.rect(1, 184 + 16 * (t % 3), 70 + 16 * (t / 3), 14, 14, TILE_COLOURS[t], true);
        // Background, title, board and the eight key squares already make 11 elements, so this
        // adds nothing; it holds the tiles at 11 to 18 if anything is added above.
        puzzle.filler(11);
        // Tile t uses group 50 + t, which is frame 7 + t, a 32 by 32 image in TILE_COLOURS[t] that
        // matches key square t.
        for (int t = 0; t < 8; t++) puzzle.el(0, 0, 0, 0, G_TILE + t, 32, 32, 0, -1, str("Tile"), 0, -1);
    }
}
