/*
 * Calls the game's private update methods by reflection on a started, idle game, with the statics
 * each rule reads set just before each call, so no keys or waiting on frames are needed. The
 * checks then read lives, level, phase, positions, stack heights and the first queued message
 * body.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of the board game, the sliding puzzle and the stack game, a frame at a time. */
public class MinigameRulesTest extends GameDriver {
    /**
     * The emulator starts only once per class because the game keeps its state in statics. The
     * message queue and key bits are cleared before each test so that nothing carries over into
     * the next.
     */
    @Before
    public void held() {
        if (MoominAdventure.instance == null) start();
        MoominAdventure.messageCount = 0;
        MoominAdventure.messageIndex = -1;
        MoominAdventure.keysPressed = 0;
    }

    @Test
    public void boardSquaresCostAndGiveLivesAndLevelsEnd() throws Exception {
        MoominAdventure.scene.load(18);
        assertEquals(1, MoominAdventure.level);
        // square 2 costs a life, square 4 gives one
        move(true, 2, 1);
        // From 3 starting lives, square 2 leaves 2. The move ends in phase 3 and hands the turn to
        // the fox.
        assertEquals(2, MoominAdventure.playerLives);
        assertEquals(3, MoominAdventure.phase);
        assertEquals(false, MoominAdventure.playerTurn);
        move(false, 4, 1);
        assertEquals(4, MoominAdventure.opponentLives);
        // With one life left, another loss on square 2 ends the run and queues body 287 first.
        MoominAdventure.playerLives = 1;
        move(true, 2, 1);
        assertEquals("out of lives: entry 117", 287, MoominAdventure.messageBodies[0]);
        // Emptying the queue makes messageBodies[0] the body queued by the next step.
        MoominAdventure.messageCount = 0;
        // Square 50 with face 3 starts the player on 47 and carries it past 48.
        move(true, 50, 3);
        assertEquals("past 48 the next level starts", 2, MoominAdventure.level);
        assertEquals(0, MoominAdventure.playerPos);
        assertEquals(3, MoominAdventure.playerLives);
        assertEquals(284, MoominAdventure.messageBodies[0]);
        MoominAdventure.opponentLives = 1;
        move(false, 2, 1);
        assertEquals("the fox out of lives: the next level", 3, MoominAdventure.level);
        MoominAdventure.messageCount = 0;
        move(false, 50, 3);
        assertEquals("the fox past 48 at the last level: entry 117", 287, MoominAdventure.messageBodies[0]);
        // Level is set back to 3 so that the player's finish is judged on the last level.
        MoominAdventure.level = 3;
        move(true, 50, 3);
        assertEquals("past 48 at level 3: entry 116", 2, MoominAdventure.vars[340]);
    }

    @Test
    public void theFoxWaitsBeforeItMoves() throws Exception {
        MoominAdventure.scene.load(18);
        MoominAdventure.playerTurn = false;
        // With timer 2, the first call stays in phase 0. The second starts the fox's move in phase
        // 2 with a new timer that the asserts accept between 19 and 53.
        MoominAdventure.timer = 2;
        call("updateBoardGame");
        assertEquals(0, MoominAdventure.phase);
        call("updateBoardGame");
        assertEquals(2, MoominAdventure.phase);
        assertTrue(MoominAdventure.timer >= 19 && MoominAdventure.timer <= 53);
    }

    /** Moves a side onto a square with a die face (dice / 3 + 1). */
    static void move(boolean player, int square, int face) throws Exception {
        MoominAdventure.playerTurn = player;
        // The side is placed face squares short of the target, so square 2 with face 1 starts it
        // on 1.
        if (player) MoominAdventure.playerPos = (short) (square - face);
        else MoominAdventure.opponentPos = (short) (square - face);
        // 3 * face - 3 is the lowest dice value for that face: face 3 gives 6, and 6 / 3 + 1 is 3.
        MoominAdventure.dice = (short) (3 * face - 3);
        // Phase 2 makes the single update call apply the move at once.
        MoominAdventure.phase = 2;
        call("updateBoardGame");
    }

    @Test
    public void puzzleMovesStayOnTheBoardAndTheSolvedBoardOpens() throws Exception {
        MoominAdventure game = MoominAdventure.instance;
        // One call from phase 0 prepares the board and leaves phase 1 with the gap at column 2,
        // row 2, where the moves below start.
        MoominAdventure.phase = 0;
        call("updatePuzzle");
        assertEquals(1, MoominAdventure.phase);
        assertEquals(2, game.emptyX);
        // Direction 2 would take a tile from right of the gap, which lies off the board at column
        // 2, so nothing changes. Direction 0 moves the gap to column 1 and tile 8 into [2][2].
        movePuzzle(2);
        assertEquals("no tile right of the gap", 2, game.emptyX);
        movePuzzle(0);
        assertEquals(1, game.emptyX);
        assertEquals(8, game.puzzle[2][2]);
        movePuzzle(1);
        assertEquals(1, game.emptyY);
        assertEquals(5, game.puzzle[1][2]);
        // In phase 2 the update reads keysPressed, where bit 0x40 moves the tile above the gap
        // down: the gap goes from row 1 to row 0 and tile 2 fills [1][1].
        MoominAdventure.phase = 2;
        MoominAdventure.keysPressed = 0x40;
        call("updatePuzzle");
        assertEquals("down takes the tile above", 0, game.emptyY);
        assertEquals(2, game.puzzle[1][1]);
        MoominAdventure.keysPressed = 0;
        // Lays out the solved board with tile t + 1 at column t % 3, row t / 3. For t = 8, (8 + 1)
        // % 9 is 0, so the gap ends up at [2][2].
        for (int t = 0; t < 9; t++) game.puzzle[t % 3][t / 3] = (short) ((t + 1) % 9);
        call("updatePuzzle");
        assertEquals(291, MoominAdventure.messageBodies[0]);
        MoominAdventure.messageCount = 0;
        // Swapping tiles 1 and 2 unsolves the board. Bit 0x2000 then leaves with body 293 as the
        // only message.
        game.puzzle[0][0] = 2;
        game.puzzle[1][0] = 1;
        MoominAdventure.keysPressed = 0x2000;
        call("updatePuzzle");
        assertEquals("unsolved, key 0 leaves", 293, MoominAdventure.messageBodies[0]);
        assertEquals(1, MoominAdventure.messageCount);
    }

    static void movePuzzle(int direction) throws Exception {
        // The game's movePuzzle takes a byte, and reflection does not narrow a boxed int, so the
        // direction is cast first.
        call("movePuzzle", (byte) direction);
    }

    @Test
    public void stacksStayAboveOneAndEndAtEightOrWithTheTimer() throws Exception {
        MoominAdventure.resetStackGame();
        // A large timer keeps the timeout from ending the game during this call. The three key
        // bits pressed together leave every stack at 1 rather than below it.
        MoominAdventure.timer = 999;
        MoominAdventure.keysPressed = 0x4 | 0x100 | 0x20;
        call("updateStackGame");
        for (int c = 0; c < 3; c++) assertEquals(1, MoominAdventure.stackHeights[c]);
        MoominAdventure.keysPressed = 0;
        // every fifth frame a stack grows by 0 to 2; past 8 it stays at 8 and entry 119 runs
        for (int i = 0; i < 30 && MoominAdventure.messageCount == 0; i++) {
            // Each pass resets all stacks to 8 and the timer to 501, so the same frame repeats
            // until growth past 8 queues a message. Thirty passes leave room for it.
            MoominAdventure.stackHeights[0] = MoominAdventure.stackHeights[1] = MoominAdventure.stackHeights[2] = 8;
            MoominAdventure.timer = 501;
            call("updateStackGame");
            for (int c = 0; c < 3; c++) assertTrue(MoominAdventure.stackHeights[c] <= 8);
        }
        assertEquals("past 8: entry 119", 283, MoominAdventure.messageBodies[0]);
        assertEquals(1, MoominAdventure.vars[341]);
        // Each case ends on the timer with a different held item in vars[12]: 22, 23 or none (-1).
        // The end then sets the var paired with that item: 347, 348 or 338.
        int[] items = {22, 23, -1};
        int[] vars = {347, 348, 338};
        for (int i = 0; i < 3; i++) {
            MoominAdventure.resetStackGame();
            MoominAdventure.vars[12] = (byte) items[i];
            MoominAdventure.timer = 1;
            call("updateStackGame");
            assertEquals(1, MoominAdventure.vars[vars[i]]);
        }
    }}
