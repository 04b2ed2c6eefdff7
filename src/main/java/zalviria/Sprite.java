/*
 * Holds one image and a position, and draws the image at position plus offset. loadImage prefixes
 * paths with "/zalviria/" and leaves image unchanged if loading fails.
 */
package zalviria;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Image image;
    public int x = 0, y = 0;
    public short offsetX = 0, offsetY = 0;
    
    public Sprite()
    {
        image = null;
    }
    
    
    public final void draw(Graphics g)
    {
        // Anchor 0 is treated by MIDP as TOP|LEFT.
        g.drawImage(image, x + offsetX, y + offsetY, 0);
    }

    public final void loadImage(String path)
    {
        try
        {
            image = Image.createImage("/zalviria/" + path);
        }
        catch (Exception ex) { }
    }

    public final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }
}
