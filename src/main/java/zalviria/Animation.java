/*
 * Holds the playback state of one animated sprite: which frame set of an ImageBank is playing, the
 * current frame in that set, a tick counter and a screen position. advance steps through the set
 * using the bank's per-frame durations, then either loops or stops on the last frame. draw renders
 * the current frame's parts relative to x and y. setAnimation restarts playback on another set,
 * while setPosition moves the sprite without resetting it.
 */
package zalviria;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Animation
{
    /**
     * frameSet indexes groupFrames, groupSizes and groupFlags in the bank; frame indexes within
     * that set; tick counts the advance calls spent on the current frame.
     */
    public int frameSet, frame, x, y, tick;
    public boolean finished;

    public Animation(int f, int x, int y)
    {
        frameSet = f;
        this.x = x;
        this.y = y;
        tick = 0;
        frame = 0;
        finished = false;
    }  

    /**
     * frameSet, frame and tick keep their default of 0 here, so set 0 of the bank plays until
     * setAnimation is called.
     */
    public Animation()
    {
        x = 0;
        y = 0;
        finished = false;
    }

    public final void draw(Graphics g, ImageBank images)
    {
        // f is the bank's sprite id for this frame, and each of its parts is a tile drawn at its
        // own offset from x and y.
        int f = images.groupFrames[frameSet][frame];

        for(int i = 0; i < images.partCounts[f]; i++)
        {
            int id = images.partIds[f][i];
            byte part = images.partFlags[f][i];

            // Flag bit 0 selects TRANS_MIRROR_ROT180 and bit 1 ORs in TRANS_MIRROR; with both set,
            // 1 | 2 gives 3, which is TRANS_ROT180.
            int transform = 0;
            if((part & 1) != 0) transform = Sprite.TRANS_MIRROR_ROT180;
            if((part & 2) != 0) transform |= Sprite.TRANS_MIRROR;

            // An exception is swallowed per part, so one failing tile does not stop the rest of
            // the frame from drawing.
            try
            {
                int fy = y + images.partY[f][i];
                int fx = x + images.partX[f][i];

                // per-tile position adjustments
                if(images.equals(MoominAdventure.characterImages))
                {
                    switch(id)
                    {
                        case 3:
                        case 74:
                        case 75:
                        case 82:									
                            fy++;
                            break;
                        case 108:
                            fy+=2;
                            break;
                        case 119:
                            fy = 240;
                            fx = 0;
                            break;
                    }
                }
                else
                {
                    switch(id)
                    {
                        case 45:
                        case 49:
                            fx+=2;
                            break;
                        case 104:
                            fx = 0;
                            break;
                        case 322:
                            fy++;
                            break;									
                    }
                }
                g.drawRegion(images.images[images.tileImageIndex[id]], images.tileX[id], images.tileY[id],
                        images.tileWidths[id], images.tileHeights[id], transform, fx, fy, 0);
            }
            catch(Exception exception) {}
        }
    }

    public final void setAnimation(int f, int x, int y)
    {
        frameSet = f;
        this.x = x;
        this.y = y;
        tick = 0;
        frame = 0;
        finished = false;
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Each call adds one tick. When tick reaches the current frame's count in spriteDurations, the
     * next frame starts; with a count of 3, the frame changes on the third call.
     */
    public final void advance(ImageBank images, boolean applyOffsets)
    {
        if (finished) return;

        tick++;

        if (tick >= images.spriteDurations[images.groupFrames[frameSet][frame]])
        {
            tick = 0;
            frame++;

            if (frame >= images.groupSizes[frameSet])
            {
                // At this point frame equals groupSizes, so frame - 1 is the last frame. With
                // applyOffsets, its spriteOffsetX and spriteOffsetY are added to the position, so
                // a looping set moves by that much each cycle.
                if (applyOffsets)
                {
                    int j = images.groupFrames[frameSet][frame - 1];
                    x += images.spriteOffsetX[j];
                    y += images.spriteOffsetY[j];				
            }

            // A groupFlags value of 0 marks a set that plays once. frame is stepped back to the
            // last valid index so draw keeps showing it, and finished makes later advance calls
            // return at once. Any other value loops back to frame 0.
            if (images.groupFlags[frameSet] == 0)
            {
                frame--;
                finished = true;
                return;
            }
            else frame = 0;
        }
      }
    }  
}
