/*
 * Estimates Euclidean distance from x and y offsets using only shifts and adds.
 */
package zalviria;

public final class DistanceUtil
{
    public static int approximateDistance(int dx, int dy)
    {
        if (dx < 0)
            dx = -dx;
            
        if (dy < 0)
            dy = -dy;
            
        int min, max;
        if (dx < dy)
        {
            min = dx;
            max = dy;
        }
        else
        {
            min = dy;
            max = dx;
        }
        
        // Computes (246*max + 102*min) >> 8, so dx=3, dy=4 gives (984 + 306) >> 8 = 5.
        return ((max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1)) >> 8;
    }
}
