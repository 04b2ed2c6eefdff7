/*
 * Builds one screen from a packed resource, then draws it, hit-tests touches and moves keypad
 * focus through it. load reads the layout's elements into parallel per-element arrays and reads a
 * node graph with edge distances into static arrays. It also creates sprites and applies
 * layout-specific setup in MoominAdventure; paint, findHit and update then work on those arrays
 * each frame, and release drops them. The static fields loopIndex, scratchIndex and readOffset are
 * scratch state shared by every instance, so these methods must not interleave. Element flags use
 * bit 1 for drawn, bit 2 for hit-testable and focusable, and bit 4 for drawing only on a forced
 * pass into the buffer graphics.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

public final class ScreenLayout
{
  /**
   * Read cursor into the decoded resource; readByte, readShort and readSignedShort each advance it
   * past what they consumed, and load resets it to 0 before parsing.
   */
  private static int readOffset;

  /**
   * Target chosen per element in paint: the buffer graphics for bit-4 elements, otherwise the
   * screen graphics.
   */
  public static Graphics graphics = null;

  /**
   * Shared loop counter used by findHit, release, load and paint; paint also borrows it to hold
   * the text alignment value passed to the font.
   */
  public static int loopIndex = 0;

  public int count;
  /**
   * Parallel arrays indexed by element; load allocates each with count entries (one more for
   * layout 1) and fills them in file order.
   */
  public int[] types;
  public int[] flags;
  public int[] xPos = null, yPos = null;
  public int[] ids;
  public int[] widths;
  public int[] heights;
  public int[] values;
  public int[] param1s;
  public int[] textIds;
  public int[] varIndices;
  public int[] param2s;
  /**
   * Index of the focused element, or -1 when no element has bit 2 set and varIndices 0, in which
   * case update returns at once.
   */
  public int focusIndex;
  /** Written by script opcode 200; no entry of the script uses it. */
  public int sceneFlag;
  public Animation[] sprites;
  /**
   * Holds the candidate index while nextFocus searches, and its result in update.
   */
  public static int scratchIndex = 0;
  public static int nodeSize = 14;
  /**
   * Per-node byte, node coordinates and distance matrix from the last load, overwritten by each
   * load.
   */
  public static byte[] terrain;
  public static short[] xCoords;
  public static short[] yCoords;
  public static int[][] distances;

  /**
   * Node count of the last loaded layout: the length of terrain, xCoords and yCoords and both
   * dimensions of distances.
   */
  public static int nodeCount;

  public ScreenLayout()
  {
    count = 0;
    ids = null;
    widths = null;
    heights = null;
    values = null;
    param1s = null;
    param2s = null;
    textIds = null;
    varIndices = null;
    focusIndex = -1;
    sprites = null;
  }

  /**
   * Returns the first element in index order that has bit 2 set and whose rectangle contains the
   * touch point, or -1. On a hit with a text id it also sets the hint to that string, appending
   * string 44 on a new line while state is 8.
   */
  public final int findHit(int touchX, int touchY)
  {
    loopIndex = 0;
    while (loopIndex < this.count)
    {
      if ((this.flags[loopIndex] & 2) != 0 && MoominAdventure.inRect(touchX, touchY, this.xPos[loopIndex], this.yPos[loopIndex], this.widths[loopIndex], this.heights[loopIndex]))
      {
        if (this.textIds[loopIndex] != -1)
        {
          MoominAdventure.hint = MoominAdventure.getString(this.textIds[loopIndex]);
          if (MoominAdventure.state == 8)
          {
            MoominAdventure.hint = MoominAdventure.hint + "\n" + MoominAdventure.getString(44);
          }
        }
        return loopIndex;
      }
      loopIndex++;
    }
    return -1;
  }

  /**
   * Steps forward or backward from focusIndex with wraparound and keeps stepping until it reaches
   * an element with bit 2 set; the loop ends only when such an element exists. Example with count
   * 5, focus 4, forward: 5 wraps to 0, then 0, 1 and so on are tried.
   */
  private int nextFocus(boolean forward)
  {
    if (forward)
    {
      scratchIndex = focusIndex + 1;
    } else
    {
      scratchIndex = focusIndex - 1;
    }
    if (scratchIndex == this.count)
    {
      scratchIndex = 0;
    }
    if (scratchIndex == -1)
    {
      scratchIndex = this.count - 1;
    }
    do
    {
      if ((this.flags[scratchIndex] & 2) != 0)
      {
        break;
      }
      if (forward)
      {
        scratchIndex++;
      } else
      {
        scratchIndex--;
      }
      if (forward)
      {
        if (scratchIndex == this.count)
        {
          scratchIndex = 0;
        }
      } else
      {
        if (scratchIndex == -1)
        {
          scratchIndex = this.count - 1;
        }
      }
    } while (true);

    // Element 16 takes element 8's position in scene 2 (copied in load), so landing on 8 yields 16
    // instead; the flags of 16 are not checked.
    if (MoominAdventure.currentScene == 2 && scratchIndex == 8)
    {
      scratchIndex = 16;
    }
    return scratchIndex;
  }

  /**
   * Must follow load, since sprites is walked up to count.
   */
  public final void release()
  {
    this.types = null;
    this.flags = null;
    this.xPos = null;
    this.yPos = null;
    this.ids = null;
    this.widths = null;
    this.heights = null;
    this.values = null;
    this.param1s = null;
    this.textIds = null;
    this.varIndices = null;
    this.param2s = null;

    // Each sprite slot is cleared before releaseUnused runs, then a collection is requested; count
    // is left unchanged.
    loopIndex = 0;
    while (loopIndex < this.count)
    {
      this.sprites[loopIndex] = null;
      loopIndex++;
    }

    this.sprites = null;

    MoominAdventure.instance.images.releaseUnused();
    System.gc();
  }

  // Expands a 12-bit 0xRGB value to 24-bit RGB
  private static int toColor(short packed)
  {
    // Each nibble becomes the high nibble of its byte with a zero low nibble: 0xF80 gives bytes
    // 0xF0, 0x80, 0x00, that is 0xF08000.
    return ((packed & 0xf00) >> 8 << 4) << 16 | (packed & 0xf0) << 8 | (packed & 0xf) << 4;
  }

  /**
   * Reads the whole resource as ISO-8859-1 so each char holds one byte, then parses layout
   * layoutIndex. If the resource is missing or reading fails it returns before touching any field,
   * so the previous layout stays in place.
   */
  public final void load(int layoutIndex)
  {
    StringBuffer layoutData;
    try
    {
      InputStream layoutStream = getClass().getResourceAsStream("x.scf");
      if (layoutStream == null)
      {
        throw new Exception("File Does Not Exist");
      }
      InputStreamReader layoutReader = new InputStreamReader(layoutStream, "ISO-8859-1");
      layoutData = new StringBuffer();
      int layoutChar;
      while (true)
      {
        if ((layoutChar = layoutReader.read()) <= -1)
        {
          break;
        }
        layoutData.append((char) layoutChar);
      }
      layoutReader.close();
    } catch (Exception e)
    {
      return;
    }

    readOffset = 0;
    // The first short is skipped; a table of little-endian offsets follows, and the entry for
    // layoutIndex gives the absolute start of that layout. Example: layoutIndex 3 reads the entry
    // at byte 8.
    readShort(layoutData);

    readOffset += layoutIndex * 2;
    // readShort advances the cursor first, then the assignment moves it to the returned start
    // offset.
    int layoutOffset = readOffset = readShort(layoutData);

    this.count = readShort(layoutData);

    // Layout 1 gets arrays one slot longer than the stored count; count is lowered again before
    // parsing, so the trailing slot stays zero-filled.
    if (layoutIndex == 1)
    {
      this.count++;
    }
    this.types = new int[this.count];
    this.flags = new int[this.count];
    this.xPos = new int[this.count];
    this.yPos = new int[this.count];
    this.ids = new int[this.count];
    this.widths = new int[this.count];
    this.heights = new int[this.count];
    this.values = new int[this.count];
    this.param1s = new int[this.count];
    this.textIds = new int[this.count];
    this.varIndices = new int[this.count];
    this.param2s = new int[this.count];
    this.focusIndex = -1;

    if (layoutIndex == 1)
    {
      this.count--;
    }

    for (int i = 0; i < this.count; i++)
    {
      this.types[i] = readShort(layoutData);
      this.flags[i] = readShort(layoutData);
      // Positions are scaled to 75% with integer division, e.g. 201 becomes 150.
      this.xPos[i] = readShort(layoutData) * 75 / 100;
      this.yPos[i] = readShort(layoutData) * 75 / 100;
      this.ids[i] = readShort(layoutData);
      this.widths[i] = readShort(layoutData);
      this.heights[i] = readShort(layoutData);
      this.values[i] = readShort(layoutData);
      this.param1s[i] = readSignedShort(layoutData);
      this.textIds[i] = readShort(layoutData);
      this.varIndices[i] = readShort(layoutData);
      this.param2s[i] = readSignedShort(layoutData);

      // Sizes are scaled for types 2 to 4 everywhere, and for type 0 only in scene 0.
      if (MoominAdventure.currentScene == 0 && this.types[i] == 0)
      {
        this.widths[i] = this.widths[i] * 75 / 100;
        this.heights[i] = this.heights[i] * 75 / 100;
      }

      if (this.types[i] == 2 || this.types[i] == 3 || this.types[i] == 4)
      {
        this.widths[i] = this.widths[i] * 75 / 100;
        this.heights[i] = this.heights[i] * 75 / 100;
        // For type 3, widths and heights hold the line's end point, so both ends move down one
        // pixel.
        if (this.types[i] == 3)
        {
          this.heights[i]++;
          this.yPos[i]++;
        }
      }

      // Type 4 stores three points, and param1s and param2s hold the third point's x and y, so
      // they are scaled like positions.
      if (this.types[i] == 4)
      {
        this.param1s[i] = this.param1s[i] * 75 / 100;
        this.param2s[i] = this.param2s[i] * 75 / 100;
      }

      // Initial focus goes to the first element that is focusable and whose flags are not
      // refreshed from a variable.
      if (((this.flags[i] & 2) != 0) && (this.focusIndex == -1) && (this.varIndices[i] == 0))
      {
        this.focusIndex = i;
      }
    }

    // Copies element 13's position to 15 and element 8's to 16; nextFocus maps a landing on 8 to
    // 16.
    if (MoominAdventure.currentScene == 2)
    {
      this.xPos[15] = this.xPos[13];
      this.yPos[15] = this.yPos[13];
      this.xPos[16] = this.xPos[8];
      this.yPos[16] = this.yPos[8];
    }

    // Graph section: a node count byte, then per node x and y shorts scaled to 75% and one terrain
    // byte.
    nodeCount = readByte(layoutData);
    terrain = new byte[nodeCount];
    xCoords = new short[nodeCount];
    yCoords = new short[nodeCount];
    distances = new int[nodeCount][nodeCount];

    for (int i = 0; i < nodeCount; i++)
    {
      for (int j = 0; j < nodeCount; j++)
      {
        // -1 marks no edge; only the edges listed after the nodes overwrite it.
        distances[i][j] = -1;
      }
      // Node coordinates, scaled to 75%
      xCoords[i] = (short) (readShort(layoutData) * 75 / 100);
      yCoords[i] = (short) (readShort(layoutData) * 75 / 100);
      terrain[i] = readByte(layoutData);
    }

    // Each edge is two node bytes; its weight is the approximate length of the vector between the
    // scaled nodes, stored in both directions.
    int edgeCount = readByte(layoutData);

    for (int i = 0; i < edgeCount; i++)
    {
      short fromNode = readByte(layoutData);
      short toNode = readByte(layoutData);
      int distance = DistanceUtil.approximateDistance(xCoords[fromNode] - xCoords[toNode], yCoords[fromNode] - yCoords[toNode]);
      distances[fromNode][toNode] = distances[toNode][fromNode] = distance;
    }

    // For layout 1 sprites also gets the extra slot; since that zero-filled slot has type 0 and id
    // 0, it receives an Animation for id 0 and its images are loaded.
    if (layoutIndex == 1)
    {
      this.count++;
    }
    this.sprites = new Animation[this.count];

    loopIndex = 0;
    while (loopIndex < this.count)
    {
      // Only type 0 elements get a sprite; other slots stay null, and paint reads sprites only for
      // type 0.
      if (this.types[loopIndex] == 0)
      {
        this.sprites[loopIndex] = new Animation(this.ids[loopIndex], 0, 0);
        MoominAdventure.instance.images.loadGroupImages(this.ids[loopIndex]);

      }
      loopIndex++;
    }

    if (layoutIndex == 1)
    {
      this.count--;
    }

    // For layouts 4 to 17, each character whose scene is this layout stands on the node with its
    // own index, stored in 8.8 fixed point (x << 8). The current character is then placed on
    // currentNode with movement state cleared.
    if (layoutIndex >= 4 && layoutIndex <= 17)
    {
      loopIndex = 0;
      while (loopIndex < 4)
      {
        if (MoominAdventure.characterScenes[loopIndex] == layoutIndex)
        {
          MoominAdventure.characterX[loopIndex] = xCoords[loopIndex] << 8;
          MoominAdventure.characterY[loopIndex] = yCoords[loopIndex] << 8;
          MoominAdventure.characters[loopIndex].setAnimation(loopIndex * 3, xCoords[loopIndex], yCoords[loopIndex]);
        }
        loopIndex++;
      }

      MoominAdventure.targetNode = MoominAdventure.nextNode = MoominAdventure.currentNode;
      MoominAdventure.characterX[MoominAdventure.currentCharacter] = xCoords[MoominAdventure.currentNode] << 8;
      MoominAdventure.characterY[MoominAdventure.currentCharacter] = yCoords[MoominAdventure.currentNode] << 8;

      MoominAdventure.stepsLeft = 0;
      MoominAdventure.moveState = 0;

      MoominAdventure.characters[MoominAdventure.currentCharacter].setAnimation(MoominAdventure.currentCharacter * 3, xCoords[MoominAdventure.currentNode], yCoords[MoominAdventure.currentNode]);
    }

    // Layout 14 parks the NPC at node 44, layout 4 queues three messages only while vars[349] is 0
    // and then sets it, and layouts 18, 19 and 21 call their reset routines.
    switch (layoutIndex)
    {
      case 14:
        MoominAdventure.npcNode = MoominAdventure.npcNextNode = MoominAdventure.npcTarget = 44;
        MoominAdventure.npcSteps = 1;
        MoominAdventure.npcX = xCoords[44] << 8;
        MoominAdventure.npcY = yCoords[44] << 8;
        MoominAdventure.npcSprite = 4;
        break;

      case 4:
        if (MoominAdventure.vars[349] == 0)
        {
          MoominAdventure.queueMessage(0, 165, 166);
          MoominAdventure.queueMessage(0, 165, 167);
          MoominAdventure.queueMessage(0, 165, 168);
          MoominAdventure.vars[349] = 1;

          MoominAdventure.hint = "";
        }
        break;

      case 19:
        MoominAdventure.resetStackGame();
        break;

      case 21:
        MoominAdventure.resetTurn();
        break;

      case 18:
        MoominAdventure.resetBoardGame(true);
        break;
    }
  }

  /**
   * Draws each element with bit 1 set in index order, so later elements draw over earlier ones.
   * Bit-4 elements draw only when forceDraw is true and go to the buffer graphics; the rest draw
   * to the screen graphics on every call.
   */
  public final void paint(boolean forceDraw)
  {
    // count is 0 until a load succeeds, while the arrays are still null.
    if (this.count <= 0)
    {
      return;
    }

    for (int i = 0; i < this.count; i++)
    {
      // Flags tied to a variable are refreshed from MoominAdventure.vars on every paint, overwriting focus
      // changes.
      if (this.varIndices[i] != 0)
      {
        this.flags[i] = MoominAdventure.vars[this.varIndices[i]];
      }

      if ((this.flags[i] & 1) != 0)
      {
        if ((this.flags[i] & 4) != 0 && !forceDraw)
        {
          continue;
        }

        if ((this.flags[i] & 4) != 0)
        {
          graphics = MoominAdventure.bufferGraphics;
        } else
        {
          graphics = MoominAdventure.graphics;
        }

        switch (this.types[i])
        {
          case 0:
            this.sprites[i].advance(MoominAdventure.instance.images, true);
            this.sprites[i].setPosition(this.xPos[i], this.yPos[i]);
            this.sprites[i].draw(graphics, MoominAdventure.instance.images);
            break;

          // Text: widths picks the alignment value (0 gives 1, 2 gives 0, anything else 2), and a
          // non-zero heights is a wrap width scaled to 75%.
          case 1:
            if (this.widths[i] == 0)
            {
              loopIndex = 1;
            } else
            {
              if (this.widths[i] == 2)
              {
                loopIndex = 0;
              } else
              {
                loopIndex = 2;
              }
            }

            if (this.heights[i] == 0)
            {
              final String text = MoominAdventure.getString(this.textIds[i]);

              // In scene 23 only elements 10 and 12 draw here; other unwrapped text elements in
              // that scene draw nothing.
              if (MoominAdventure.currentScene == 23)
              {
                if (i == 10)
                {
                  MoominAdventure.font.drawText(graphics, xPos[i], yPos[i] + 4, "back", loopIndex);
                } else
                  if (i == 12)
                  {
                    MoominAdventure.font.drawDialog(graphics, xPos[i] - 7, yPos[8] + 8, 132 - xPos[i] + 7, 8, "about", text);
                  }
              } else
              {
                MoominAdventure.font.drawLines(text, this.xPos[i], this.yPos[i], graphics, BitmapFont.countLines(text), loopIndex);
              }
              break;
            }

            String wrappedText = MoominAdventure.font.wrap(MoominAdventure.getString(this.textIds[i]), this.heights[i] * 75 / 100);
            MoominAdventure.font.drawLines(wrappedText, this.xPos[i], this.yPos[i], graphics, BitmapFont.countLines(wrappedText), loopIndex);
            break;

          case 2:
            // values holds a 12-bit colour and textIds is reused as a fill switch, 1 meaning
            // filled; the box is one pixel larger than the stored size.
            graphics.setColor(toColor((short) this.values[i]));

            if (this.textIds[i] == 1)
            {
              graphics.fillRect(this.xPos[i], this.yPos[i], this.widths[i] + 1, this.heights[i] + 1);
            } else
            {
              graphics.drawRect(this.xPos[i], this.yPos[i], this.widths[i] + 1, this.heights[i] + 1);
            }
            break;

          case 3:
            graphics.setColor(toColor((short) this.values[i]));
            graphics.drawLine(this.xPos[i], this.yPos[i], this.widths[i], this.heights[i]);
            break;

          case 4:
            final int fillColor = toColor((short) this.values[i]);
            fillTrapezoid(graphics, this.xPos[i], this.yPos[i], this.widths[i], this.heights[i], this.param1s[i], this.param2s[i], fillColor);
            break;
        }
      }
    }
  }

  /**
   * Fills the triangle with vertices (leftX, topY), (midX, midY) and (rightX, bottomY), given topY
   * <= midY <= bottomY, one horizontal line per row. Slopes are x steps per row in 8-bit fixed
   * point, and the +1 in each divisor keeps equal y values from dividing by zero. Example: leftX
   * 0, topY 0, midX 10, midY 9 gives leftSlope 2560 / 10 = 256, one pixel per row.
   */
  private static void fillTrapezoid(Graphics graphics, int leftX, int topY, int midX, int midY, int rightX, int bottomY, int fillColor)
  {
    final int leftSlope = (midX - leftX << 8) / (midY - topY + 1);
    final int rightSlope = (rightX - midX << 8) / (bottomY - midY + 1);
    final int verticalSlope = (rightX - leftX << 8) / (bottomY - topY + 1);

    graphics.setColor(fillColor);

    // Rows above midY run from the first-to-second edge to the first-to-third edge; the lower loop
    // switches to the second-to-third edge, and row bottomY itself is not drawn.
    for (int y = topY; y < midY; y++)
    {
      graphics.drawLine(leftX + (leftSlope * (y - topY) >> 8), y, leftX + (verticalSlope * (y - topY) >> 8), y);
    }

    for (int y = midY; y < bottomY; y++)
    {
      graphics.drawLine(midX + (rightSlope * (y - midY) >> 8), y, leftX + (verticalSlope * (y - topY) >> 8), y);
    }
  }

  /**
   * Casts the char to byte, so values 128 to 255 come back negative.
   */
  private static byte readByte(StringBuffer buffer)
  {
    byte value = (byte) buffer.charAt(readOffset);
    readOffset++;
    return value;
  }

  /**
   * Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234.
   */
  private static int readShort(StringBuffer buffer)
  {
    int value = (buffer.charAt(readOffset + 1) << 8) + (buffer.charAt(readOffset));
    readOffset += 2;
    return value;
  }

  /**
   * Values above 16384 become negative by subtracting 65536: 65535 gives -1, while 16384 stays
   * positive.
   */
  private static int readSignedShort(StringBuffer buffer)
  {
    int value = (buffer.charAt(readOffset + 1) << 8) + (buffer.charAt(readOffset));
    readOffset += 2;
    if (value > 16384)
    {
      return value - 65536;
    } else
    {
      return value;
    }
  }

  /**
   * Runs when a focus exists: shows the focused element's hint, moves focus on bit 0x40 (forward)
   * or bit 2 (backward) of keysPressed, and on bit 0x100 runs the script numbered by the focused
   * element's param1s.
   */
  public final void update()
  {
    // Keypad controls
    if (this.focusIndex == -1)
    {
      return;
    }
    if (textIds[focusIndex] != -1)
    {
      MoominAdventure.hint = MoominAdventure.getString(textIds[focusIndex]);
    }
    if ((MoominAdventure.keysPressed & 0x40) != 0)
    {
      scratchIndex = nextFocus(true);

      // Focus is shown through bit 1: the old element stops drawing and the new one starts.
      this.flags[this.focusIndex] &= ~1;
      this.focusIndex = scratchIndex;
      this.flags[this.focusIndex] |= 1;
      if (textIds[focusIndex] != -1)
      {
        MoominAdventure.hint = MoominAdventure.getString(textIds[focusIndex]);
      }
    }
    // Not an else: if both bits are set, the forward and the backward move both run in the same
    // call.
    if ((MoominAdventure.keysPressed & 2) != 0)
    {
      scratchIndex = nextFocus(false);

      this.flags[this.focusIndex] &= ~1;
      this.focusIndex = scratchIndex;
      this.flags[this.focusIndex] |= 1;
      if (textIds[focusIndex] != -1)
      {
        MoominAdventure.hint = MoominAdventure.getString(textIds[focusIndex]);
      }
    }

    // Checked after the moves, so the script belongs to the focus as it stands after this call's
    // moves.
    if ((MoominAdventure.keysPressed & 0x100) != 0)
    {
      MoominAdventure.runScript(this.param1s[this.focusIndex]);
    }
  }
}
