/*
 * Loads three packed resources into parallel tables and caches the PNG images they name.
 * loadAnimations fills groups of sprite indices, loadChunks fills sprites built from parts that
 * point at tiles, and loadReferences fills tiles that each name an image id and a region within
 * it. Each loader reads a whole resource into a StringBuffer and parses it through the static
 * readPos cursor, so parses must not interleave. loadGroupImages then follows group, frame, part
 * and tile down to an image id and loads that image into a fixed set of slots, where slotAge and
 * slotIds mark which slot is free and which may be reused.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

public final class ImageBank
{
    /**
     * slotCount sizes the three slot arrays. The other counts give the lengths of the group,
     * sprite and tile tables once their loaders have run.
     */
    public int slotCount, groupCount, spriteCount, tileCount;
    /**
     * slotAge holds -1 for a free slot and 0 once a slot is hit or filled. slotIds holds the image
     * id in each slot, or -1. tileImageIndex maps a tile to its slot, or to -1 after a failed
     * load.
     */
    public int[] slotAge, slotIds, tileIds, tileImageIndex,
           spriteOffsetX, spriteOffsetY, groupSizes;
    public byte[] groupFlags;
    public short[] spriteDurations, tileX, tileY, tileHeights, tileWidths, partCounts;
    /**
     * Static cursor shared by the readText helpers. Each loader resets it to 0, and every read
     * moves it past the bytes it consumed.
     */
    public static int readPos;
    public Image[] images;
    public int[][] groupFrames, partIds;
    public byte[][] partFlags;
    public short[][] partX, partY;
    public String pathPrefix;
    
    /**
     * slots sets the cache size. prefix goes between "/zalviria/" and the id in every image path.
     * Every slot starts free.
     */
    public ImageBank(int slots, String prefix)
    {
        slotCount = slots;
        images = new Image[slotCount];
        slotIds = new int[slotCount];
        slotAge = new int[slotCount];
        pathPrefix = prefix;
        releaseAll();
    }

    /**
     * Five slots with prefix "/", so image 7 loads from "/zalviria//7.png".
     */
    public ImageBank()
    {
        slotCount = 5;
        images = new Image[slotCount];
        slotIds = new int[slotCount];
        slotAge = new int[slotCount];
        pathPrefix = "/";
        releaseAll();
    }

    /**
     * Keeps only the slots holding image id 3 and frees all others, so later loads reuse the freed
     * slots before evicting anything.
     */
    final void releaseUnused()
    {
        for (int i = 0; i < slotCount; i++)
        {
            if (slotIds[i] != 3)
            {
                images[i] = null;
                // findOrLoadImage treats age -1 as a free slot.
                slotAge[i] = -1;
                slotIds[i] = -1;
            }
        }
    }

    /**
     * Drops every cached image, including id 3. The constructors rely on it for the -1 markers:
     * new int arrays start at 0, so without this call image id 0 would look cached in an empty
     * slot.
     */
    public final void releaseAll()
    {
        for (int i = 0; i < slotCount; i++)
        {
            images[i] = null;
            slotAge[i] = -1;
            slotIds[i] = -1;
        }
    }

    /**
     * Reads a group count short, then for each group a frame count short, a flag byte and that
     * many frame shorts, each a sprite index used by loadGroupImages. A missing resource or a read
     * error returns early and leaves the old tables in place.
     */
    public final void loadAnimations(String path)
    {
        InputStream file = null;
        InputStreamReader reader = null;
        StringBuffer contents = null;
        try
        {
            file = getClass().getResourceAsStream(path);
            if (file != null)
            {
                // ISO-8859-1 maps each byte to the char with the same value, 0 to 255, so charAt
                // later yields the raw bytes.
                reader = new InputStreamReader(file, "ISO-8859-1");
                contents = new StringBuffer();
                int ch;
                // read returns -1 only at end of stream, so every byte is kept, including 0.
                while (((ch = reader.read()) > -1))
                    contents.append((char)ch);

                reader.close();
            }
            else
                throw new Exception("File Does Not Exist");
        }
        catch (Exception ex) { return;}

        // The cursor restarts at 0 because readPos is static and still points past the previous
        // resource.
        readPos = 0;
        // Shorts are little-endian and unsigned, so a count never reads as negative.
        groupCount = readTextShort(contents);
        groupSizes = new int[groupCount];
        groupFlags = new byte[groupCount];
        groupFrames = new int[groupCount][];

        for (int i = 0; i < groupCount; i++)
        {
            groupSizes[i] = readTextShort(contents);
            groupFlags[i] = readTextByte(contents);
            groupFrames[i] = new int[groupSizes[i]];

            for (int j = 0; j < groupSizes[i]; j++)
                groupFrames[i][j] = readTextShort(contents);
        }
    }

    /**
     * Per sprite the file holds duration, x offset, y offset and part count bytes. Then, per part,
     * it holds an id short, a flag byte, and x and y shorts. Part ids index the tile tables.
     */
    public final void loadChunks(String path)
    {
        InputStream file = null;
        InputStreamReader reader = null;
        StringBuffer contents = null;
        try
        {
            file = getClass().getResourceAsStream(path);
            if (file != null)
            {
                reader = new InputStreamReader(file, "ISO-8859-1");
                contents = new StringBuffer();
                int ch;
                while (((ch = reader.read())  > -1))
                    contents.append((char)ch);

                reader.close();
            }
            else
                throw new Exception("File Does Not Exist");
        }
        catch (Exception ex) { return;}

        readPos = 0;
        spriteCount = readTextShort(contents);
        spriteDurations = new short[spriteCount];
        spriteOffsetX = new int[spriteCount];
        spriteOffsetY = new int[spriteCount];
        partCounts = new short[spriteCount];
        partIds = new int[spriteCount][];
        partFlags = new byte[spriteCount][];
        partX = new short[spriteCount][];
        partY = new short[spriteCount][];

        for (int i = 0; i < spriteCount; i++)
        {
            // Durations are read as signed bytes, so stored values from 128 to 255 come out
            // negative.
            spriteDurations[i] = readTextByte(contents);
      
            // Offsets are scaled by 240/176, truncating toward zero: 22 gives 30 and -5 gives -6.
            spriteOffsetX[i] = (short)(readTextByte(contents)*240/176);
           
            spriteOffsetY[i] = (short)(readTextByte(contents)*240/176);
            
            // Part count is a signed byte, so 0 to 127 is the range the arrays below can be sized
            // with.
            partCounts[i] = readTextByte(contents);
            partIds[i] = new int[partCounts[i]];
            partFlags[i] = new byte[partCounts[i]];
            partX[i] = new short[partCounts[i]];
            partY[i] = new short[partCounts[i]];

            for (int j = 0; j < partCounts[i]; j++)
            {
                partIds[i][j] = readTextShort(contents);
                partFlags[i][j] = readTextByte(contents);
                // The inner short cast makes the unsigned 16-bit value signed before scaling, so
                // 0xFFF6 becomes -10 and scales to -13.
                partX[i][j] = (short)((short)readTextShort(contents)*240/176);
                partY[i][j] = (short)((short)readTextShort(contents)*240/176);
            }
        }
    }

    /**
     * Per tile the file holds an image id short, then unsigned x, y, width and height bytes of its
     * region in the image.
     */
    public final void loadReferences(String path)
    {
        InputStream file = null;
        InputStreamReader reader = null;
        StringBuffer contents = null;
        try
        {
            file = getClass().getResourceAsStream(path);
            if (file != null)
            {
                reader = new InputStreamReader(file, "ISO-8859-1");
                contents = new StringBuffer();
                int ch;
                while (((ch = reader.read())  > -1))
                    contents.append((char)ch);

                reader.close();
            }
            else
                throw new Exception("File Does Not Exist");
        }
        catch (Exception ex) { return;}
        

        readPos = 0;
        tileCount = readTextShort(contents);

        tileIds = new int[tileCount];
        tileImageIndex = new int[tileCount];
        tileX = new short[tileCount];
        tileY = new short[tileCount];
        tileWidths = new short[tileCount];
        tileHeights = new short[tileCount];

        for (int i = 0; i < tileCount; i++)
        {
            tileIds[i] = readTextShort(contents);
            // Region bytes are read unsigned, so 200 scales to 272 instead of going negative.
            tileX[i] = (short)(readTextUnsignedByte(contents)*240/176);
            tileY[i] = (short)(readTextUnsignedByte(contents)*240/176);
            tileWidths[i] = (short)(readTextUnsignedByte(contents)*240/176);
            tileHeights[i] = (short)(readTextUnsignedByte(contents)*240/176);

            // hand-tuned layout corrections for specific tiles
            if("x.ref".equals(path)){
            // Only a resource named exactly "x.ref" uses this table. The switch keys on the image
            // id just read and writes fixed values into tiles at fixed indices, which must be
            // below tileCount.
            switch (tileIds[i])
            {
                 case 2: {
                    // 360/12 overrides the current tile's scaled height with 30. Tile 12 is also
                    // widened by 2.
                    tileHeights[i]= 360/12;
                    tileWidths[12] += 2;
                    break;
                }
                
                case 12: {
                    tileWidths[73] = 43;
                    tileHeights[73] = 34;
                    tileX[81] = 60;
                    tileY[81] = 37;
                    tileWidths[81] = 17;
                    tileY[82] = 88;
                    tileWidths[82] = 11;
                    tileHeights[82] = 7;
                    tileX[85] = 15;
                    tileY[85] = 85;
                    tileWidths[85] = 11;
                    tileY[87] = 86;
                    tileWidths[87] = 14;
                    break;
                }
                case 16:
                {
                    tileWidths[105] = 82;
                    
                    tileWidths[110] = 81;
                    tileHeights[110] = 66;
                    tileX[108] = 83;
                    tileWidths[108] = 38;
                    tileHeights[108] = 37;
                    
                    tileX[109] = 122;
                    tileY[109] = 67;
                    tileWidths[109] = 43;
                    tileHeights[109] = 36;
                    break;
                }
                case 20:
                {
                    tileX[124] = 94;
                    tileWidths[124] = 33;
                    break;
                }
                case 23: {
                    tileWidths[138] = 75;
                    tileHeights[138] = 68;
                    tileX[139] = 75;
                    tileWidths[139] = 49;
                    tileX[141] = 90;
                    tileY[141] = 56;
                    tileWidths[141] = 35;
                    tileHeights[141] = 38;
                    tileX[142] = 52;
                    tileWidths[142] = 37;
                    tileHeights[142] = 28;
                    tileWidths[143] = 53;
                    break;
                }
                case 25:
                {
                    tileY[156] = 63;
                    tileWidths[156] = 55;
                    tileHeights[156] = 48;

                    tileX[150] = 56;
                    tileY[150] = 65;
                    tileWidths[150] = 33;
                    tileHeights[150] = 22+1;
                    break;
                }

                case 40:
                {
                    tileWidths[368] = 21;
                    tileY[371] = 19;
                    tileWidths[371] = 7;
                    tileHeights[371] = 15;
                    tileY[373] = 34;
                    tileWidths[373] = 7;
                    tileHeights[373] = 13;
                    tileHeights[362] = 26;
                    break;
                }
                case 41:
                {
                    tileWidths[393] = 21;
                    tileHeights[393] = 14;
                    tileX[375] = 52;
                    tileY[375] = 14;
                    tileWidths[375] = 30;
                    tileHeights[375] = 50;
                    tileX[392] = 46;
                    tileWidths[392] = 52;
                    break;
                }

                case 43:
                {
                    tileWidths[403] = 41;
                    tileHeights[403] = 19;
                    tileWidths[404] = 41;
                    tileHeights[404] = 25;
                    tileWidths[405] = 20;
                    break;
                }
                case 47: {
                     // The current tile's height becomes 320, whatever the file holds.
                     tileHeights[i] = 320;
                     break;
                }
                case 50: {
                    
                    // The chained assignment gives tiles 426 and 427 the same width and height of
                    // 22.
                    tileWidths[427] = tileWidths[426] = 22;
                    tileY[427] = 22;
                    tileHeights[427] = tileHeights[426] = 22;
                    break;
                }

            }
            
            }
            else
            {
                // Every other path uses this smaller table, keyed the same way by image id.
                switch (tileIds[i])
                {
                    case 0: {
                        tileHeights[12] = 40;
                        break;
                    }
                    case 1:
                    {
                        tileWidths[33] = 29;
                        tileHeights[40] = 14;

                        tileX[41] = 48;
                        tileWidths[41] = 49;

                        tileWidths[48] = 45;
                        tileWidths[49] = 47;
                        break;
                    }
                    case 2:
                    {
                        tileX[74] = 51;
                        tileWidths[74] = 26;

                        tileWidths[75] = 26;
                        break;
                    }
 
                       case 5: {
                        // The current tile's height becomes 80.
                        tileHeights[i] = 80;
                        break;
                    }
                    case 6: {
                        tileY[120] = 25;
                        tileWidths[120] = 15;
                        tileHeights[120] = 24;

                        tileWidths[121] = 16;

                        tileWidths[123] = 20;
                        tileHeights[123] = 17;
                        break;
                    }
                }
            }
        }
    }
 
    /**
     * Needs loadAnimations, loadChunks and loadReferences done first. It walks group, then frame
     * (a sprite index), then part (a tile index), and caches the tile's image. A failed load stores
     * -1 in tileImageIndex.
     */
    public final void loadGroupImages(int group)
    {
        for (int frame = 0; frame < groupSizes[group]; frame++)
        {
            for (int part = 0; part < partCounts[groupFrames[group][frame]]; part++)
            {
                // Frame entries are sprite indices into partCounts and partIds. Each part entry is
                // a tile index, and tileIds turns it into the image id to cache.
                int tile = partIds[groupFrames[group][frame]][part];
                int imageId = tileIds[tile];
                // Stores the slot index, so images[tileImageIndex[tile]] reaches the picture. A
                // repeated tile hits the cache and only resets that slot's age.
                tileImageIndex[tile] = findOrLoadImage(imageId);
            }
        }
    }

    /**
     * Returns the slot holding image id, loading it first if needed. A hit resets the slot's age
     * to 0. Otherwise the first free slot (age -1) is taken, or else the slot with the highest age
     * above -100, the earliest one on ties: ages 0, 3, 3 pick slot 1.
     */
    private int findOrLoadImage(int id)
    {
        // Any slot aged above -100 can be evicted.
        int oldestAge = -100, slotIndex = -1;

        // Check if already loaded
        for (int i = 0; i < slotCount; i++)
        {
            if (slotIds[i] == id)
            {
                slotAge[i] = 0;
                return i;
            }
        }

        // Find a free slot, else the oldest one
        for (int i = 0; i < slotCount; i++)
        {
            if (slotAge[i] == -1)
            {
                slotIndex = i;
                break;
            }
            else if (slotAge[i] > oldestAge)
            {
                oldestAge = slotAge[i];
                slotIndex = i;
            }
        }

        try
        {
            // With prefix "sp/" and id 12 this loads "/zalviria/sp/12.png". If no slot qualified,
            // slotIndex is -1, the store throws inside this try, and -1 is returned as for a
            // failed load. A failed load leaves the chosen slot's old image, age and id unchanged.
            images[slotIndex] = Image.createImage("/zalviria/" + pathPrefix + id + ".png");
            slotAge[slotIndex] = 0;
            slotIds[slotIndex] = id;
        }
        catch (Exception ex)
        {
            slotIndex = -1;
        }
        return slotIndex;
    }

    public static byte readByte(InputStream in)
    {
        byte val = 0;
        try
        {
            // End of stream yields -1, and an IOException leaves the value at 0.
            val = (byte)in.read();
        }
        catch (Exception ex) { }
        return val;
    }
    private static byte readTextByte(StringBuffer src)
    {
        // Narrowing the char to byte keeps the low 8 bits, so 200 reads as -56.
        byte val = (byte)src.charAt(readPos);
        readPos++;
        return val;
    }

    public static int readUnsignedShort(InputStream in)
    {
        int val = 0;
        try
        {
            // Little-endian: bytes 0x34 then 0x12 give 0x1234. Java evaluates the left operand
            // first, so the low byte is read first.
            val = (in.read() + (in.read() << 8));
        }
        catch (Exception ex) { }
        return val;
    }
    private static int readTextShort(StringBuffer src)
    {
        // The low byte sits at readPos and the high byte after it, so chars 0x10, 0x02 give 0x0210
        // = 528. Results range from 0 to 65535.
        int val = ((src.charAt(readPos + 1) << 8) + src.charAt(readPos));
        readPos += 2;
        return val;
    }

    public static short readUnsignedByte(InputStream in)
    {
        short val = 0;
        try
        {
            // Casting through byte and then adding 256 returns 0 to 255 unchanged, and end of
            // stream (-1) comes out as 255.
            val = (byte)in.read();
        }
        catch (Exception ex) { }

        if (val < 0)
            val += 256;

        return val;
    }

    private static short readTextUnsignedByte(StringBuffer src)
    {
        // Same masking as readUnsignedByte: char 0xC8 becomes -56 and then 200.
        short val = (byte)src.charAt(readPos);
        readPos++;

        if (val < 0)
            val += 256;

        return val;
    }
}
