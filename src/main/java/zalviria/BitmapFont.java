/*
 * Draws text from a glyph atlas image. load reads glyph rectangles and y offsets from a .spr
 * resource. drawText, measureWidth and wrap map characters 33 to 94 to glyph indexes 0 to 61 and
 * treat any other character as a space of spaceWidth pixels. wrap inserts newlines so text fits a
 * pixel width, getLine picks one newline-separated line, and drawLines and drawDialog draw several
 * lines. drawDialog also keeps scroll state, worked out on its first call after markLayoutDirty
 * and changed by scrollUp and scrollDown.
 */
package zalviria;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{	
	public int glyphCount = 0;
	public Image image = null;
	public short[] glyphX = null, glyphY = null, glyphWidths = null, glyphHeights = null, glyphYOffsets = null;	
	
	private boolean needsLayout = true;
	/**
	 * These are set by drawDialog's layout step and read by the scroll methods; maxScroll is how
	 * many lines the text can scroll past the box, and is never below 0.
	 */
	private int visibleLines, maxScroll, scrollOffset;	
	public int spaceWidth = 5, letterSpacing = 1, lineOffset = 10;
	
  public BitmapFont(int ls, int sw)
  {	
    image = null;
    System.gc();
    spaceWidth = sw;
    letterSpacing = ls;
  }
	
  public BitmapFont()
  {	
    image = null;
    System.gc();
  }

  /**
   * Scans for break points (a space, the last character or a newline) and measures the text from
   * start to each one. When that run is wider than maxWidth, the text up to lastEnd, just after
   * the previous break, is emitted as a line, and the next line starts there. An explicit newline
   * always ends the current line.
   */
  public final String wrap(String text, int maxWidth)
  {
    int start, end = 0, lastEnd = 0;
    String string = "";		

    if(text == "")
      return text;

    start = end;

    for(int i = 0; i < text.length(); i++)
    {
      if(text.charAt(i) == ' ' || i == text.length() - 1 || text.indexOf("\n", i) == i)
      {
        end = i;

        if(measureWidth(text.substring(start, end)) > maxWidth)
        {
          string = string + text.substring(start, lastEnd) + "\n";
					start = lastEnd;
				}
				lastEnd = i + 1;
      }
			if(text.indexOf("\n", i) == i)
			{
                            end = i;
                            string = string + text.substring(start, end) + "\n";
                            start = end + 1;
                            lastEnd = end + 1;
			}
		}

		if(start < text.length())
			string = string + text.substring(start, text.length());

		return string;
	}
	
  public final void drawText(Graphics g, int x, int y, String text, int anchor)
  {
    if(text == "")
      return;

    // Uppercasing moves lowercase letters into the 33 to 94 glyph range; measureWidth does the
    // same, so the two methods agree on widths.
    text = text.toUpperCase();
    int xc = 0, yc = 0;
		// anchor bits 1 and 2: centred (1) or right-aligned text
		if((anchor & 3) != 0){
			// xc sums the same advance that the drawing loop below uses. With three glyphs 6 wide
			// and letterSpacing 1, xc is 21, and centring moves x left by 10.
			for(int i = 0; i < text.length(); i++){
				int c = text.charAt(i);			
				
				if(c < 33 || c > 33 + 61){	
					xc += spaceWidth;
          continue;
				}
				c -= 33;				
				xc+= glyphWidths[c]+letterSpacing;					
			}	
			
			if((anchor & 3) == Graphics.HCENTER) xc /= 2;
		}	
	
		x -= xc;
		yc = y;
		
		// anchor bit 4 suppresses the line offset
		if((anchor & 4) == 0) yc += lineOffset;		
		
		for(int i = 0; i < text.length(); i++){
			int c = text.charAt(i);				
			
			if(c < 33 || c > 33 + 61){ 
				x += spaceWidth;
				continue;
			}
			
			c -= 33;
			try{			
				g.drawRegion(image, glyphX[c], glyphY[c], glyphWidths[c], glyphHeights[c], 0, x, yc + glyphYOffsets[c], 0);
				x += glyphWidths[c] + letterSpacing;
			}
			catch(Exception e) {}
		}
	}
  
  /**
   * Lines are drawn 12 pixels apart; text is split on newlines, so wrap can prepare it first.
   */
  public final void drawLines(String text, int x, int y, Graphics g, int numLines, int anchor)
  {
    for(int v = 0; v < numLines; v++)       
    {	
      drawText(g, x, y + v * 12, getLine(text, v), anchor);	
    }
  }

  /**
   * For an index above 0, start and end walk forward one newline per step. For "ab\ncd" and index
   * 1, the loop gives start 3 and end -1, and end is then set to 5 so the method returns "cd".
   */
  private static String getLine(String text, int index)
  {
          int start, end;
          if(index == 0)
          {
                  end = text.indexOf("\n");
                  if(end == -1)
                          return text;
                  else
                          return text.substring(0, end);
          }

          start = end = text.indexOf("\n");
          for(int v = 0; v < index; v++)
          {
                  start = end + 1;
                  end = text.indexOf("\n", start);
          }

          if(end == -1)
                  end = text.length();

          return text.substring(start, end);		
  }
	
	/**
	 * The relative .spr name resolves under this class's package, the same /zalviria/ folder as the
	 * image. A missing file or a header other than 1 returns with the glyph arrays unset.
	 */
	final void load(String imageFilename, Image img)
	{
			int f = 0;
			
			if(img == null)
			try{
				this.image = Image.createImage("/zalviria/"+imageFilename+".png");
			}catch(Exception e){}
			else
				this.image =img;			
			
			InputStream s = null;
			try
			{				
				s = getClass().getResourceAsStream(imageFilename+".spr");

				if(s == null)
					throw new Exception("File Does Not Exist");
			}
			catch(Exception e)
			{
				return;
			}

			int header = ImageBank.readByte(s);

			if(header != 1)
				return;

			// skipped header field
			ImageBank.readUnsignedShort(s);
			// Flag bit 0 selects 16-bit glyph rectangles instead of bytes; bits 1 and 2 set the
			// field sizes in the second table.
			f = ImageBank.readUnsignedShort(s);
			int c = glyphCount = ImageBank.readUnsignedShort(s);	
			
			glyphX = new short[c];
			glyphY = new short[c];
			glyphWidths = new short[c];
			glyphHeights = new short[c];
			
			for(int h = 0; h < c; h++){					
				if((f & 1) != 0){
					glyphX[h] = (short)ImageBank.readUnsignedShort(s);
					glyphY[h] = (short)ImageBank.readUnsignedShort(s);	
					glyphWidths[h] = (short)ImageBank.readUnsignedShort(s);
					glyphHeights[h] = (short)ImageBank.readUnsignedShort(s);	
				}
				else{
					glyphX[h] = ImageBank.readUnsignedByte(s);
					glyphY[h] = ImageBank.readUnsignedByte(s);	
					glyphWidths[h] = ImageBank.readUnsignedByte(s);
					glyphHeights[h] = ImageBank.readUnsignedByte(s);
				}					
			}
			
			// The second table has its own count, so glyphYOffsets may differ in length from the
			// rectangle arrays, even though drawText indexes both with the same glyph index.
			c = ImageBank.readUnsignedShort(s);
			

			glyphYOffsets = new short[c];
			
			// only the y offset of each entry is kept; the other values are skipped
			for(int h=0;h < c;h++){
				
				if((f & 0x02) != 0)				
					ImageBank.readUnsignedShort(s);					
				else
					ImageBank.readUnsignedByte(s);
				
				
				if((f & 0x04) != 0){	
					ImageBank.readUnsignedShort(s);							
					glyphYOffsets[h] = (short)ImageBank.readUnsignedShort(s);
				}
				else{
					ImageBank.readByte(s);
					glyphYOffsets[h] = ImageBank.readByte(s);
					
				}				
			}
			
			try{
				s.close();
			}catch(Exception e) {}			
			// Index 32 is character 65, 'A', so the line offset is that glyph's height; this needs
			// at least 33 glyphs.
			lineOffset = glyphHeights[32];
	}
	
	public final void markLayoutDirty(){ needsLayout = true;}
	
	/**
	 * scrollOffset is kept between 0 and maxScroll, both of which come from the last layout in
	 * drawDialog.
	 */
	public final void scrollDown()
	{
		scrollOffset++;
		if(scrollOffset > maxScroll) scrollOffset = maxScroll;
	}
	
	public final void scrollUp()
	{
		scrollOffset--;
		if(scrollOffset < 0)scrollOffset = 0;
	}
	
	public final void drawDialog(Graphics g, int x, int y, int width, int maxLines, String title, String text)
        {
            int scrollBarOffset;
            int scrollBarHeight;		
                
            // Layout runs once per text, so call markLayoutDirty before drawing new text. With 3
            // lines and maxLines 5, maxScroll is -2, so visibleLines becomes 3 and maxScroll
            // becomes 0.
            if(needsLayout)
            {	
                visibleLines = maxLines;
                scrollOffset = 0;			

                maxScroll = countLines(text) - maxLines;
                if(maxScroll <= 0)
                {
                    visibleLines = maxLines + maxScroll;
                    maxScroll = 0;
                }

                needsLayout = false;
            }

            // Rows are 14 pixels high: the box is maxLines plus one rows tall plus 30 pixels, and
            // the text area starts 25 pixels down.
            g.setColor(0xEDDFB5);
            g.fillRoundRect(x, y, width, (maxLines + 1) * 14 + 30, 18, 18);
            g.setColor(0xDDCB96);
            g.fillRect(x+5, y+25, width-10, maxLines * 14 + 1 + 1);	
            g.setColor(0xC89805);
            g.drawLine(x+5,y+25,x+width-5,y+25);

            g.drawLine(x+5,y+17+(maxLines+1)*14,x+width-5,y+17+(maxLines+1)*14);

            g.setClip(x+5,y+20,width-10,(maxLines+1)*14+1+1);
            for(int i = 0; i < visibleLines; i++)
            {                  
                drawText(g, x+6, y + 26 + i * 14, getLine(text, i + scrollOffset), 0);
            }

            // The track is maxLines*14 pixels split into maxScroll+1 steps. With maxLines 5 and
            // maxScroll 4, the track is 70 and the thumb is 14, and at scrollOffset 2 the offset
            // is 2*70/5+1, which is 29.
            scrollBarOffset = (scrollOffset * (maxLines * 14)) / (maxScroll + 1) + 1;
            scrollBarHeight = (maxLines * 14) / (maxScroll + 1);
            g.setClip(0, 0, 240, 320);
            if(maxScroll > 0)
            {
                g.setColor(0xC89805);
                g.fillRect(x + width - 15, y + 25, 10, maxLines * 14 + 1 + 1);
                g.setColor(0xEDDFB5);
                g.fillRect(x + width - 14, y + 26 + scrollBarOffset, 8, scrollBarHeight);
            }

            drawText(g, x + (width / 2), y + 8, title, Graphics.HCENTER);
            drawText(g, x + width - 14, y + (maxLines +1) * 14 + 20, "&", 0);	
					
            // A messageOwners value of -2 draws no portrait. Owners above 3 draw from the canvas's
            // images, and lower ones from characterImages.
            if(MoominAdventure.messageIndex >= 0 && MoominAdventure.messageOwners[MoominAdventure.messageIndex] != -2)
            {	
                if(MoominAdventure.messageOwners[MoominAdventure.messageIndex] > 3)
                {
                    MoominAdventure.portraits[MoominAdventure.messageOwners[MoominAdventure.messageIndex]].setPosition(x+10, y+10);
                    MoominAdventure.portraits[MoominAdventure.messageOwners[MoominAdventure.messageIndex]].draw(g, MoominAdventure.instance.images);		
                }
                else
                {
                    MoominAdventure.portraits[MoominAdventure.messageOwners[MoominAdventure.messageIndex]].setPosition(x+10, y+10);
                    MoominAdventure.portraits[MoominAdventure.messageOwners[MoominAdventure.messageIndex]].draw(g, MoominAdventure.characterImages);
                }
            }
	 }

  /**
   * Adds glyph width plus letterSpacing for each glyph, so the result includes one trailing
   * spacing after the last glyph.
   */
  private int measureWidth(String string)
  {
    int width = 0;
    if(string == "")return 0;
    string = string.toUpperCase();
    for(int i = 0; i < string.length(); i++)
    {
      int c = string.charAt(i);

      if(c < 33 || c > 33 + 61)
      {
        width += spaceWidth;
        continue;
      }
      else
        c -= 33;

      width += glyphWidths[c] + letterSpacing;
    }

    return width;
  }	

  /**
   * Counts 1 plus each newline found; for "a\nb\nc" it finds newlines at 1 and 3 and returns 3.
   */
  public static int countLines(String string)
  {
    int lines = 1;
    int x = string.indexOf("\n");

    while(x  > 0)
    {
      lines++;		

      x = string.indexOf("\n", x + 2);
    }

    return lines;
  }
}
