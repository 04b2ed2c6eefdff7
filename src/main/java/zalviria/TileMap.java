/*
 * Parses three little-endian binary resources into parallel arrays: sequences of frame indices,
 * sprites made of positioned parts, and regions that pair an image id with a rectangle, scaling
 * every coordinate to 75 percent. All three parsers share one static read cursor, which each parse
 * resets. assignRegionSlots then walks a sequence's frames and their parts to regions, loads each
 * region's image into a small fixed-size cache and records the slot in regionSlot. All three load
 * methods must have run before assignRegionSlots, since it indexes the arrays of each.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

// loads animation sequences, frames and image regions, and caches their images
public final class TileMap
{
    public int cacheSize;
    /**
     * Set to 0 when a slot is filled or hit and -1 when it is free; eviction picks the largest
     * value.
     */
    public int[] lastUsed;
    public Image[] cachedImages;
    /**
     * Image id held by each cache slot, or -1 for a free slot.
     */
    public int[] imageIds;
    /**
     * Each entry is a sprite index into the per-sprite arrays below.
     */
    public int[][] sequenceFrames;
    public int[] sequenceLength;
    public int sequenceCount;
    public byte[] sequenceLoop;
    /**
     * Read cursor shared by all parsers here; each parse resets it to 0.
     */
    public static int readIndex;
    public int spriteCount;
    public int[] spriteOffsetX;
    public int[] spriteOffsetY;
    public short[] frameDuration;
    public short[] partCount;
    /**
     * Each entry is used as a region index by assignRegionSlots.
     */
    public int[][] partImageIds;
    public byte[][] partFlags;
    public short[][] partX;
    public short[][] partY;
    public short[] regionHeight;
    public short[] regionWidth;
    public short[] regionX;
    public short[] regionY;
    public int regionCount;
    /**
     * The image id, which also names the file loaded into the cache.
     */
    public int[] regionId;
    /**
     * Cache slot of each region's image, or -1 when its image failed to load.
     */
    public int[] regionSlot;
    public String basePath;
    
    public TileMap(int cacheSize, String basePath)
    {
        this.cacheSize = cacheSize;
        this.cachedImages = new Image[this.cacheSize];
        this.imageIds = new int[this.cacheSize];
        this.lastUsed = new int[this.cacheSize];
        this.basePath = basePath;
        // New slots start free.
        clearCache();
    }
    
    /**
     * Uses five cache slots and the base path "/".
     */
    public TileMap()
    {
        this.cacheSize = 5;
        this.cachedImages = new Image[this.cacheSize];
        this.imageIds = new int[this.cacheSize];
        this.lastUsed = new int[this.cacheSize];
        this.basePath = "/";
        clearCache();
    }
    
    /**
     * Frees every slot except one holding image id 3, which stays loaded across releases.
     */
    final void releaseCache()
    {
        for (int slot = 0; slot < this.cacheSize; ++slot)
        {
            if (this.imageIds[slot] != 3)
            {
                this.cachedImages[slot] = null;
                this.lastUsed[slot] = -1;
                this.imageIds[slot] = -1;
            }
        }
    }
    
    public final void clearCache()
    {
        for (int slot = 0; slot < this.cacheSize; ++slot)
        {
            this.cachedImages[slot] = null;
            this.lastUsed[slot] = -1;
            this.imageIds[slot] = -1;
        }
    }
    
    /**
     * Layout: a 16-bit count, then per sequence a 16-bit length, a loop byte and that many 16-bit
     * frame indices. On a missing resource or read error it returns early and leaves the earlier
     * arrays in place.
     */
    public final void loadSequences(String path)
    {
        StringBuffer buffer;
        
        readFile:
        {
            int read;
            try
            {
                InputStream stream;
                if ((stream = getClass().getResourceAsStream(path)) != null)
                {
                    InputStreamReader reader;
                    buffer = new StringBuffer();
                    // ISO-8859-1 maps each byte to the char of the same value 0 to 255, so the
                    // buffer holds the raw bytes.
                    reader = new InputStreamReader(stream, "ISO-8859-1");
                    
                    while ((read = reader.read()) > -1)
                    {
                        buffer.append((char)read);
                    }
                    
                    reader.close();
                    break readFile;
                }
                
                // A null stream is turned into an exception so that the catch below returns.
                throw new Exception("File Does Not Exist");
            }
            catch (Exception e)
            {
                return;
            }
        }
        
        // Parsing starts at the buffer's beginning, whatever a previous parse left in the cursor.
        readIndex = 0;
        this.sequenceCount = readShort(buffer);
        this.sequenceLength = new int[this.sequenceCount];
        this.sequenceLoop = new byte[this.sequenceCount];
        this.sequenceFrames = new int[this.sequenceCount][];
        
        for (int sequence = 0; sequence < this.sequenceCount; ++sequence)
        {
            this.sequenceLength[sequence] = readShort(buffer);
            this.sequenceLoop[sequence] = readByte(buffer);
            this.sequenceFrames[sequence] = new int[this.sequenceLength[sequence]];
            
            for (int frame = 0; frame < this.sequenceLength[sequence]; ++frame)
            {
                this.sequenceFrames[sequence][frame] = readShort(buffer);
            }
        }
        
    }
    
    /**
     * Layout: a 16-bit count, then per sprite four bytes (duration, x offset, y offset, part
     * count) and per part a 16-bit region index, a flag byte and 16-bit x and y. Same early return
     * on a missing resource.
     */
    public final void loadSprites(String path)
    {
        StringBuffer buffer;
        
        readFile:
        {
            int read;
            try
            {
                InputStream stream;
                if ((stream = getClass().getResourceAsStream(path)) != null)
                {
                    InputStreamReader reader;
                    buffer = new StringBuffer();
                    reader = new InputStreamReader(stream, "ISO-8859-1");
                    
                    while ((read = reader.read()) > -1)
                    {
                        buffer.append((char)read);
                    }
                    
                    reader.close();
                    break readFile;
                }
                
                throw new Exception("File Does Not Exist");
            }
            catch (Exception e)
            {
                return;
            }
        }
        
        readIndex = 0;
        this.spriteCount = readShort(buffer);
        this.frameDuration = new short[this.spriteCount];
        this.spriteOffsetX = new int[this.spriteCount];
        this.spriteOffsetY = new int[this.spriteCount];
        this.partCount = new short[this.spriteCount];
        this.partImageIds = new int[this.spriteCount][];
        this.partFlags = new byte[this.spriteCount][];
        this.partX = new short[this.spriteCount][];
        this.partY = new short[this.spriteCount][];
        
        for (int sprite = 0; sprite < this.spriteCount; ++sprite)
        {
            this.frameDuration[sprite] = readByte(buffer);
            // Signed bytes are scaled with truncation toward zero; for example -40 gives -3000 /
            // 100 = -30.
            this.spriteOffsetX[sprite] = readByte(buffer) * 75 / 100;
            this.spriteOffsetY[sprite] = readByte(buffer) * 75 / 100;
            this.partCount[sprite] = readByte(buffer);
            this.partImageIds[sprite] = new int[this.partCount[sprite]];
            this.partFlags[sprite] = new byte[this.partCount[sprite]];
            this.partX[sprite] = new short[this.partCount[sprite]];
            this.partY[sprite] = new short[this.partCount[sprite]];
            
            for (int part = 0; part < this.partCount[sprite]; ++part)
            {
                this.partImageIds[sprite][part] = readShort(buffer);
                this.partFlags[sprite][part] = readByte(buffer);
                // The cast makes the unsigned 16-bit value signed before scaling; 65526 becomes
                // -10, and -750 / 100 gives -7.
                this.partX[sprite][part] = (short)((short)readShort(buffer) * 75 / 100);
                this.partY[sprite][part] = (short)((short)readShort(buffer) * 75 / 100);
            }
        }
        
    }
    
    /**
     * Layout: a 16-bit count, then per region a 16-bit image id and four unsigned bytes for x, y,
     * width and height, each scaled; for example 200 becomes 150.
     */
    public final void loadRegions(String path)
    {
        StringBuffer buffer;
        
        readFile:
        {
            int read;
            try
            {
                InputStream stream;
                if ((stream = getClass().getResourceAsStream(path)) != null)
                {
                    InputStreamReader reader;
                    buffer = new StringBuffer();
                    reader = new InputStreamReader(stream, "ISO-8859-1");
                    
                    while ((read = reader.read()) > -1)
                    {
                        buffer.append((char)read);
                    }
                    
                    reader.close();
                    break readFile;
                }
                
                throw new Exception("File Does Not Exist");
            }
            catch (Exception e)
            {
                return;
            }
        }
        
        readIndex = 0;
        this.regionCount = readShort(buffer);
        this.regionId = new int[this.regionCount];
        this.regionSlot = new int[this.regionCount];
        this.regionX = new short[this.regionCount];
        this.regionY = new short[this.regionCount];
        this.regionWidth = new short[this.regionCount];
        this.regionHeight = new short[this.regionCount];
        
        for (int region = 0; region < this.regionCount; ++region)
        {
            this.regionId[region] = readShort(buffer);
            this.regionX[region] = (short)(readUnsignedByte(buffer) * 75 / 100);
            this.regionY[region] = (short)(readUnsignedByte(buffer) * 75 / 100);
            this.regionWidth[region] = (short)(readUnsignedByte(buffer) * 75 / 100);
            this.regionHeight[region] = (short)(readUnsignedByte(buffer) * 75 / 100);
            // The exact path "x.ref" selects one table of per-id adjustments and every other path
            // the second; when a region with a listed id is read, fixed values, already in scaled
            // pixels, are written to fixed region indices.
            if ("x.ref".equals(path))
            {
                switch (this.regionId[region])
                {
                case 2:
                    this.regionWidth[12] = 14;
                    this.regionHeight[12] = 16;
                    break;
                case 8:
                    this.regionWidth[53] = 22;
                    break;
                case 12:
                    this.regionWidth[73] = 24;
                    this.regionWidth[85] = 7;
                    break;
                case 16:
                    this.regionWidth[108] = 20;
                    this.regionHeight[108] = 19;
                    break;
                case 23:
                    this.regionHeight[138] = 37;
                    this.regionWidth[139] = 28;
                    this.regionWidth[143] = 28;
                    this.regionWidth[143] = 28;
                    this.regionHeight[142] = 15;
                    this.regionY[141] = 31;
                    break;
                case 25:
                    // Adds one pixel to that region's scaled width and height.
                    ++this.regionWidth[150];
                    ++this.regionHeight[150];
                    break;
                case 36:
                    this.regionHeight[340] = 4;
                    this.regionY[341] = 37;
                    this.regionY[342] = 40;
                    this.regionHeight[324] = 4;
                    this.regionY[326] = 37;
                    this.regionY[329] = 40;
                    break;
                case 40:
                    this.regionWidth[371] = 4;
                    this.regionY[373] = 18;
                    this.regionWidth[373] = 4;
                    this.regionHeight[373] = 8;
                    break;
                case 41:
                    this.regionWidth[393] = 12;
                    this.regionHeight[393] = 7;
                    this.regionWidth[375] = 16;
                    this.regionHeight[375] = 28;
                    break;
                case 47:
                    // Adjusts the region just read rather than a fixed index.
                    this.regionHeight[region] = 176;
                }
            }
            else
            {
                switch (this.regionId[region])
                {
                case 0:
                    this.regionHeight[3] = 23;
                    this.regionHeight[12] = 23;
                    this.regionWidth[7] = 20;
                    break;
                case 1:
                    this.regionWidth[33] = 18;
                    this.regionHeight[33] = 34;
                    this.regionWidth[48] = 8;
                    this.regionY[49] = 82;
                    this.regionHeight[49] = 6;
                    break;
                case 2:
                    this.regionY[57] = 46;
                    this.regionY[72] = 46;
                    this.regionY[21] = 64;
                    this.regionY[67] = 64;
                    this.regionX[62] = 2;
                    this.regionY[62] = 28;
                    this.regionWidth[62] = 10;
                    this.regionWidth[73] = 10;
                    this.regionHeight[75] = 28;
                    this.regionX[74] = 28;
                    this.regionWidth[74] = 14;
                    this.regionHeight[74] = 28;
                    break;
                case 3:
                    this.regionHeight[82] = 28;
                    this.regionHeight[108] = 28;
                    this.regionY[91] = 47;
                    this.regionWidth[114] = 16;
                    this.regionY[95] = 62;
                    this.regionWidth[116] = 14;
                    this.regionX[116] = 20;
                    this.regionY[116] = 62;
                    this.regionX[111] = 23;
                    this.regionWidth[111] = 7;
                    break;
                case 5:
                    // Adjusts the region just read rather than a fixed index.
                    this.regionHeight[region] = 44;
                    break;
                case 6:
                    this.regionWidth[121] = 8;
                    this.regionWidth[120] = 8;
                    this.regionHeight[122] = 13;
                    this.regionWidth[123] = 11;
                    this.regionHeight[123] = 10;
                }
            }
        }
        
    }
    
    /**
     * Precondition: sequences, sprites and regions are all loaded. Regions sharing an image id get
     * the same slot, since a cached id is found before any load.
     */
    public final void assignRegionSlots(int sequence)
    {
        for (int frame = 0; frame < this.sequenceLength[sequence]; ++frame)
        {
            for (int part = 0; part < this.partCount[this.sequenceFrames[sequence][frame]]; ++part)
            {
                int regionIndex = this.partImageIds[this.sequenceFrames[sequence][frame]][part];
                int imageId = this.regionId[regionIndex];
                this.regionSlot[regionIndex] = this.loadImageSlot(imageId);
            }
        }
    }
    
    /**
     * Returns the slot already holding the id, else loads the image into the first free slot, else
     * into the slot with the largest lastUsed, ties going to the earliest; for example with five
     * slots all at 0, slot 0 is replaced.
     */
    private int loadImageSlot(int imageId)
    {
        // Starting below -1 and 0 lets the first slot examined always be chosen.
        int oldest = -100;
        int slot = -1;
        
        for (int i = 0; i < this.cacheSize; ++i)
        {
            if (this.imageIds[i] == imageId)
            {
                this.lastUsed[i] = 0;
                return i;
            }
        }
        
        for (int i = 0; i < this.cacheSize; ++i)
        {
            if (this.lastUsed[i] == -1)
            {
                slot = i;
                break;
            }
            
            if (this.lastUsed[i] > oldest)
            {
                oldest = this.lastUsed[i];
                slot = i;
            }
        }
        
        try
        {
            // Example: basePath "bg/" and id 7 load "/zalviria/bg/7.png".
            this.cachedImages[slot] = Image.createImage("/zalviria/" + this.basePath + imageId + ".png");
            this.lastUsed[slot] = 0;
            this.imageIds[slot] = imageId;
        }
        catch (Exception e)
        {
            // A failed load returns -1 and leaves the slot's id and timestamp as they were.
            slot = -1;
        }
        
        return slot;
    }
    
    public static byte readByte(StringBuffer buffer)
    {
        // Yields a signed value; a stored 200 reads as -56.
        byte value = (byte)buffer.charAt(readIndex);
        ++readIndex;
        return value;
    }
    
    public static int readShort(StringBuffer buffer)
    {
        // Low byte first: bytes 0x34 then 0x12 give 0x1234, which is 4660; results range 0 to
        // 65535.
        int value = (buffer.charAt(readIndex + 1) << 8) + buffer.charAt(readIndex);
        readIndex += 2;
        return value;
    }
    
    private static short readUnsignedByte(StringBuffer buffer)
    {
        short value = (byte)buffer.charAt(readIndex);
        ++readIndex;
        
        // Undoes sign extension; 200 reads as -56 and adding 256 restores 200.
        if (value < 0)
        {
            value = (short)(value + 256);
        }
        
        return value;
    }
}
