/*
 * Opens the sliding lock in scene 16 and waits for the shuffle to reach phase 2, then moves the
 * gap once by key. A board one move from solved then returns the game to scene 16 with body 291
 * and vars[342] at 2.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleTest extends GameDriver {
    @Test
    public void theSlidingLockShufflesMovesAndOpensWhenSolved() {
        newGame();
        MoominAdventure.vars[342] = 1;
        enter(16, 0);
        use("Sliding lock", FIRE);
        assertEquals(10, MoominAdventure.state);
        assertEquals(21, MoominAdventure.currentScene);
        waitFor("the shuffle", () -> MoominAdventure.phase == 2);
        short[][] board = MoominAdventure.instance.puzzle;
        // the gap goes right, then back left
        int x = MoominAdventure.instance.emptyX, y = MoominAdventure.instance.emptyY;
        // Left slides the tile right of the gap into it, so the gap moves right. At column 2 no
        // such tile exists, so right is used and the gap moves left.
        press(x < 2 ? LEFT : RIGHT);
        assertEquals(x < 2 ? x + 1 : x - 1, MoominAdventure.instance.emptyX);
        assertEquals(0, board[MoominAdventure.instance.emptyX][y]);
        // one move from solved: tile 8 right of the gap
        for (int t = 0; t < 9; t++) board[t % 3][t / 3] = (short) (t + 1);
        board[1][2] = 0;
        board[2][2] = 8;
        MoominAdventure.instance.emptyX = 1;
        MoominAdventure.instance.emptyY = 2;
        press(LEFT);
        settle();
        assertEquals(16, MoominAdventure.currentScene);
        assertEquals(291, MoominAdventure.messageBodies[MoominAdventure.messageIndex]);
        assertEquals(2, MoominAdventure.vars[342]);
    }
}
