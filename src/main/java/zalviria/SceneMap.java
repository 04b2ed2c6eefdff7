/*
 * Loads one map from the "x.scf" resource into parallel per-entry arrays and a static node graph,
 * then prepares that map's sprites and actors. Each entry carries a kind, flags, position, size,
 * color, text id, variable index and two extra values; flag bit 2 makes an entry selectable for
 * hitTest and findNextIndex. The node section gives positions and kinds, plus links whose lengths
 * come from DistanceUtil and are stored symmetrically in distances. load must run before the other
 * instance methods, and release drops the arrays and has the game's spriteBank free its cached
 * images. scanIndex and tmpIndex are static counters shared by these methods.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

public final class SceneMap
{
    public static Graphics graphics;
    public static int tmpIndex = 0;
    public static int scanIndex = 0;
    /**
     * Node graph of the most recently loaded map, shared by all instances. distances[i][j] stays
     * -1 where no link exists.
     */
    public static byte[] nodeKinds;
    public static int defaultSize = 14;
    public static short[] nodeX, nodeY;
    public static int[][] distances;
    public static int nodeCount;

    /**
     * Parallel arrays indexed by entry and sized by load. For map 1 they hold one more slot than
     * count.
     */
    public int[] 
        xs = null, ys = null, ids = null, widths = null, heights = null,
        colors = null, extra2 = null, textIds = null, varIndexes = null, extra1 = null,
        kinds, flags;
    /**
     * selectedIndex stays -1 until load finds an entry to preselect.
     */
    public int count, selectedIndex;
    public Animation[] sprites;
    
    static 
    {
        graphics = null;
        scanIndex = 0;
    }

    public SceneMap()
    {
        ids = null;
        widths = null;
        heights = null;
        colors = null;
        extra2 = null;
        textIds = null;
        varIndexes = null;
        extra1 = null;
        count = 0;
        selectedIndex = -1;
        sprites = null;
    }

    /**
     * Fills a triangle with horizontal lines, first over rows y0 to y1 and then y1 to y2, so the
     * vertices must be ordered by y. Edge x positions step in 8.8 fixed point.
     */
    private static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int color)
    {
        
        // Adjust scanline bounds
        if ((x0 >= x1 && x2 >= x0) || (x0 >= x2 && x1 >= x0)) {
            // Level 12 moves y1 down by 2, y2 down by 3 and y0 up by 2. Other levels move y1 and
            // y2 down by 1 each.
            if (MoominAdventure.currentLevel == 12) {
                y1 += 2;    
                y2 += 2;
                y0 -= 2;            
            } else {            
                y1 += 1;
            }
            y2 += 1;  
        } else if ((x0 <= x2 && x1 >= x2) || (x1 <= x2 && x0 >= x2)) {
            // When x2 lies between the other two x values, the top and middle rows rise by one
            // instead.
            y0 = y0 - 1;
            y1 = y1 - 1;
        }
        
        // Adding 1 to each height keeps flat edges from dividing by zero. An edge from x 10 to 20
        // over y 0 to 9 gives (10<<8)/10 = 256, one pixel per row.
        int dx01 = ((x1 - x0) << 8) / ((y1 - y0) + 1);
        int dx12 = ((x2 - x1) << 8) / ((y2 - y1) + 1);
        int dx02 = ((x2 - x0) << 8) / ((y2 - y0) + 1);
       
        g.setColor(color);
        for (int i = y0; i < y1; i++)
            g.drawLine(x0 + ((dx01 * (i - y0)) >> 8), i, x0 + ((dx02 * (i - y0)) >> 8), i);

        // The lower half runs from edge 1-2 to the long edge 0-2, which is still measured from y0.
        for (int i = y1; i < y2; i++) 
            g.drawLine(x1 + ((dx12 * (i - y1)) >> 8), i, x0 + ((dx02 * (i - y0)) >> 8), i);
    }

    /**
     * Returns the first selectable entry whose rectangle contains the point, or -1. On a hit with
     * a text id the subtitle is replaced, and in game state 8 string 44 is appended on a new line.
     */
    public final int hitTest(int x, int y)
    {
        scanIndex = 0;
        while (scanIndex < count)
        {
            if ((flags[scanIndex] & 2) != 0)
            {
                if (MoominAdventure.inRect(x, y, xs[scanIndex], ys[scanIndex], widths[scanIndex], heights[scanIndex]))
                {
                    if (textIds[scanIndex] != -1)
                    {
                        MoominAdventure.subtitle = MoominAdventure.lookupString(textIds[scanIndex]);
                        if (MoominAdventure.gameState == 8)
                            MoominAdventure.subtitle += "\n" + MoominAdventure.lookupString(44);
                    }
                    return scanIndex;
                }
            }
            scanIndex++;
        }
        return -1;
    }

    /**
     * Steps from selectedIndex forward or back, wrapping at either end, until it reaches an entry
     * with flag bit 2. At least one such entry must exist, or the loop never ends. With count 5
     * and selection 4, going forward yields 0 if entry 0 is selectable.
     */
    private int findNextIndex(boolean dir)
    {
        if (dir == true)
            tmpIndex = selectedIndex + 1;
        else
            tmpIndex = selectedIndex - 1;

        if(tmpIndex == count){
            tmpIndex = 0;
        }
        
        if(tmpIndex == -1){
            tmpIndex = count - 1;
        }

        while ((flags[tmpIndex] & 2) == 0)
        {
            if (dir == true)
                tmpIndex++;
            else
                tmpIndex--;

            // Going forward the index cannot reach -1, so the else branch only fires when going
            // back.
            if (dir == true && tmpIndex == count)
                tmpIndex = 0;
            else if (tmpIndex == -1)
                tmpIndex = count - 1;
        }
        return tmpIndex;
    }

    /**
     * Nulls every table and sprite, then asks spriteBank to free all slots except image id 3, and
     * requests garbage collection before the next load.
     */
    public final void release()
    {
        kinds = null;
        flags = null;
        xs = null;
        ys = null;
        ids = null;
        widths = null;
        heights = null;
        colors = null;
        extra1 = null;
        textIds = null;
        varIndexes = null;
        extra2 = null;
        scanIndex = 0;
        while (scanIndex < count)
        {
            sprites[scanIndex] = null;
            scanIndex += 1;
        }
        sprites = null;

        MoominAdventure.instance.spriteBank.releaseUnused();
        System.gc();
    }

    /**
     * Expands 12-bit 0xRGB to 24-bit color, with each nibble becoming the top half of its byte:
     * 0x0F80 gives 0xF08000.
     */
    private static int toColor(short val)
    {
        int color = 0;
        color += (val & 0x0F00) >> 8 << 4 << 16;
        color += (val & 0x00F0) << 8;
        color += (val & 0x000F) << 4;
        return color;
    }

    /**
     * Cursor into the map text, separate from ImageBank.readPos.
     */
    private static int readPos = 0;
    /**
     * If x.scf cannot be opened or read, load returns early and leaves count and all arrays as
     * they were.
     */
    public final void load(int mapIndex)
    {
        Class c = getClass();
        InputStream file = null;
        InputStreamReader reader = null;
        StringBuffer sb = null;

        try
        {
            file = c.getResourceAsStream("x.scf");
            if (file != null)
            {
                reader = new InputStreamReader(file, "ISO-8859-1");
                sb = new StringBuffer();
                int i;
                while (((i = reader.read()) > -1))
                    sb.append((char) i);
                reader.close();
            }
            else
                throw new Exception("File Does Not Exist");
        }
        catch (Exception ex) { return; }

        String fileContents = sb.toString();
        sb = null;
       
        readPos = 0;
        // The leading short is read only to move past it.
        readTextShort(fileContents);
       
        // jump to this map's entry in the offset table
        readPos += mapIndex * 2;

        // The table entry is an absolute position, so the cursor jumps to this map's data.
        readPos = readTextShort(fileContents);
        count = readTextShort(fileContents);
        
        // Map 1 gets one extra zero-filled entry. The arrays are sized count+1, count drops back
        // for parsing, and it is raised again only while sprites are built. Because the extra
        // entry has kind 0 and id 0, it receives an Animation and group 0 images are loaded.
        if (mapIndex == 1)
            count++;

        
        kinds = new int[count];
        flags = new int[count];
        xs = new int[count];
        ys = new int[count];
        ids = new int[count];
        widths = new int[count];
        heights = new int[count];
        colors = new int[count];
        extra1 = new int[count];
        textIds = new int[count];
        varIndexes = new int[count];
        extra2 = new int[count];
        selectedIndex = -1;
        
        if (mapIndex == 1)
            count--;
        for (int b = 0; b < count; b++)
        {
            
            kinds[b] = readTextShort(fileContents);
            flags[b] = readTextShort(fileContents);
            // Positions scale by 240/176, so 88 becomes 120.
            xs[b] = readTextShort(fileContents)*240/176;
            ys[b] = readTextShort(fileContents)*240/176;
            ids[b] = readTextShort(fileContents);
            widths[b] = readTextShort(fileContents);
            heights[b] = readTextShort(fileContents);
            colors[b] = readTextShort(fileContents);
            extra1[b] = readTextSignedShort(fileContents);
            textIds[b] = readTextShort(fileContents);
            varIndexes[b] = readTextShort(fileContents);
            extra2[b] = readTextSignedShort(fileContents);

            // Sizes are scaled only for kind 0 on level 0, for kinds 2 and 3, and for kind 4,
            // which also scales extra1 and extra2. All other kinds keep the file values.
            if (MoominAdventure.currentLevel == 0 && kinds[b] == 0)
            {
                widths[b] = widths[b]*240/176;
                heights[b] = heights[b]*240/176;
            }
            else if (kinds[b] != 2 && kinds[b] != 3)
            {
                if (kinds[b] == 4)  
                {
                    widths[b] = widths[b]*240/176;
                    heights[b] = heights[b]*240/176;
                    extra1[b] = extra1[b]*240/176;
                    extra2[b] = extra2[b]*240/176;
                }
            }
            else
            {
                widths[b] = widths[b]*240/176;
                heights[b] = heights[b]*240/176;
            }

            // Preselects the first selectable entry whose varIndex is 0.
            if ((flags[b] & 2) != 0 && selectedIndex == -1 && varIndexes[b] == 0)
                selectedIndex = b;
        }

        // Level 23 shifts entries 10 to 12 by fixed pixel amounts, so that map needs at least 13
        // entries.
        if (MoominAdventure.currentLevel == 23)
        {
            ys[10] += 13;
            ys[11] += 13;
            xs[12] -= 11;
            ys[12] -= 5;
        }
        
        // The node section follows the last entry directly.
        nodeCount = readTextByte(fileContents);
        nodeKinds = new byte[nodeCount];
        nodeX = new short[nodeCount];
        nodeY = new short[nodeCount];
        distances = new int[nodeCount][nodeCount];

        for (int i = 0; i < nodeCount; i++)
        {
            for (int j = 0; j < nodeCount; j++)
                distances[i][j] = -1;
            
            nodeX[i] = (short)((short)readTextShort(fileContents)*240/176);
            nodeY[i] = (short)((short)readTextShort(fileContents)*240/176);
            
            nodeKinds[i] = readTextByte(fileContents);
        }

        byte connectionCount = readTextByte(fileContents);
        for (int i = 0; i < connectionCount; i++)
        {
            // Node indices are signed bytes and are used directly as array indices.
            short nodeA = (byte)readTextByte(fileContents);
            short nodeB = (byte)readTextByte(fileContents);
            // Nodes at (0,0) and (30,40) give (246*40 + 102*30) >> 8 = 50.
            int dist = DistanceUtil.approximateDistance(
                nodeX[nodeA] - nodeX[nodeB],
                nodeY[nodeA] - nodeY[nodeB]);
            distances[nodeA][nodeB] = dist;
            distances[nodeB][nodeA] = dist;
        }

        if (mapIndex == 1)
            count++;

        sprites = new Animation[count];

        scanIndex = 0;
        while (scanIndex < count)
        {
            if (kinds[scanIndex] == 0)
            {
                sprites[scanIndex] = new Animation(ids[scanIndex], 0, 0);
                MoominAdventure.instance.spriteBank.loadGroupImages(ids[scanIndex]);
            }
            scanIndex++;
        }

        if (mapIndex == 1)
            count--;

        // On maps 4 to 17, each of the four actors whose level is this map moves to the node
        // matching its own index, with positions stored using 8 fractional bits. The active actor
        // then goes to currentNode with its movement counters cleared, which overrides that
        // placement.
        if (mapIndex >= 4 && mapIndex <= 17)
        {
            scanIndex = 0;
            while (scanIndex < 4)
            {
                if (MoominAdventure.actorLevel[scanIndex] == mapIndex)
                {
                    MoominAdventure.actorX[scanIndex] = nodeX[scanIndex] << 8;
                    MoominAdventure.actorY[scanIndex] = nodeY[scanIndex] << 8;
                    MoominAdventure.actors[scanIndex].reset(scanIndex* 3, nodeX[scanIndex], nodeY[scanIndex]);
                }
                scanIndex++;
            }

            MoominAdventure.currentPos = MoominAdventure.nextNode = MoominAdventure.currentNode;
            MoominAdventure.actorX[MoominAdventure.activeSlot] = nodeX[MoominAdventure.currentNode] << 8;
            MoominAdventure.actorY[MoominAdventure.activeSlot] = nodeY[MoominAdventure.currentNode] << 8;
            MoominAdventure.stepsLeft = 0;
            MoominAdventure.moveStage = 0;
            MoominAdventure.actors[MoominAdventure.activeSlot].reset(
                MoominAdventure.activeSlot *3,
                nodeX[MoominAdventure.currentNode],
                nodeY[MoominAdventure.currentNode]);
        }

        switch (mapIndex)
        {
        case 4: 
            // variables[349] makes the three dialogs queue only on the first visit.
            if (MoominAdventure.variables[349] == 0)
            {
                MoominAdventure.queueDialog(0, 165, 166);
                MoominAdventure.queueDialog(0, 165, 167);
                MoominAdventure.queueDialog(0, 165, 168);
                MoominAdventure.variables[349] = 1;
                MoominAdventure.subtitle = "";
            }
            break;

        case 14: 
            MoominAdventure.wanderTarget = MominAdventurePlaceholder();
            break;
        }
    }
}
