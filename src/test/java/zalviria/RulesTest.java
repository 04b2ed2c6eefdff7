/*
 * Checks DistanceUtil's distance estimate on its own, and the game's private nextStep by
 * reflection over a three-node graph set in ScreenLayout's statics, where -1 means no edge.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The distance and path rules that walking rests on; no emulator needed. */
public class RulesTest {
    @Test
    public void approximateDistanceIsOctagonalAndIgnoresSigns() {
        // The estimate gives 5 for 3 and 4, but 9 for (0, 10) and 13 for (10, -10), where the true
        // lengths are 10 and about 14.1.
        assertEquals(5, DistanceUtil.approximateDistance(3, 4));
        assertEquals(5, DistanceUtil.approximateDistance(-4, -3));
        assertEquals(0, DistanceUtil.approximateDistance(0, 0));
        assertEquals(9, DistanceUtil.approximateDistance(0, 10));
        assertEquals(13, DistanceUtil.approximateDistance(10, -10));
    }

    @Test
    public void nextStepFollowsTheCheapestPath() throws Exception {
        // nodes 0, 1, 2: 0-1 and 1-2 cost 5 each, 0-2 costs 20
        ScreenLayout.nodeCount = 3;
        ScreenLayout.distances = new int[][] {{-1, 5, 20}, {5, -1, 5}, {20, 5, -1}};
        // Through node 1 the path costs 5 + 5 = 10, less than the direct 20, so the first step is
        // 1.
        assertEquals(1, nextStep(0, 2));
        assertEquals(1, nextStep(2, 0));
        // A direct edge of 8 beats the 10 through node 1.
        ScreenLayout.distances[0][2] = ScreenLayout.distances[2][0] = 8;
        assertEquals("the direct edge is now cheaper", 2, nextStep(0, 2));
        ScreenLayout.distances[0][2] = ScreenLayout.distances[2][0] = -1;
        assertEquals("no edge without a distance", 1, nextStep(0, 2));
    }

    static int nextStep(int from, int to) throws Exception {
        return (Integer) GameDriver.call("nextStep", from, to);
    }
}
