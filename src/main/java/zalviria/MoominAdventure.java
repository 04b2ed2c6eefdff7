/*
 * Runs a game on a MIDP GameCanvas: run calls init once, then loops with frames of at least 50 ms,
 * turning key events into held and newly pressed bits, dispatching on state to an update method
 * and repainting, while paint dispatches on the same state. Nearly all game data is static and
 * shared by those paths: vars holds the flag bytes that scripts read and write and that persist
 * saves to the record store, and the per-character arrays hold positions and scenes. Game events
 * are entries of the short array script, run by runScript, which can queue dialog messages, move
 * the active character, set state directly or request a scene change through nextState and
 * nextScene. State 7 is the handover point where the loop applies nextState and loads nextScene,
 * so most transitions set state to 7 first. Three mini-games (a dice race, a sliding puzzle and a
 * timed stack game) share the fields phase, dice and timer and report their outcome by running
 * script entries.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in instance, which the static helpers getString and
 * loadStringTable and several static paint methods use to reach the string buffer and the item
 * image bank, so none of them work before construction.
 */
public final class MoominAdventure extends GameCanvas implements Runnable {
    /**
     * Block counts of the three stack-game columns: resetStackGame sets each to 1, the player's
     * keys lower them but not below 1, and updateStackGame caps growth at 8, running entry 119
     * when a column passes it.
     */
    public static short[] stackHeights;
    /**
     * Length of the three parallel message arrays; queueMessage drops any message that arrives
     * while messageCount already equals it.
     */
    public static int messageCapacity;
    /**
     * Read position in script while runScript executes; it is a shared static, so its value only
     * means something during a call.
     */
    public static short scriptPos;
    /**
     * Flat program for runScript: each entry starts with the marker 10000, which the interpreter
     * meets as an unknown opcode and skips, and runs until an opcode 1; operands follow their
     * opcode in place.
     */
    public static short[] script;
    /**
     * Start position in script of each entry, indexed by entry number; resetVars builds it, so
     * runScript needs resetVars to have run first.
     */
    public static short[] scriptEntries;
    /**
     * Set while the canvas is off screen; run then only yields and does no updating or painting
     * until showNotify clears it.
     */
    public static boolean hidden;
    public static boolean started;
    /**
     * Passed to scene.paint to request a full repaint; transitions and showNotify set it, and
     * paint clears it once frameCount exceeds 1.
     */
    public static boolean fullRedraw;
    /**
     * Off-screen image created in init; paint returns at once while it is null, so repaint
     * requests arriving before init has made it draw nothing.
     */
    public static Image backBuffer;
    public static boolean characterMenuOpen;
    /**
     * Index 0 to 3 of the active character into characters, characterX, characterY,
     * characterScenes and portraits.
     */
    public static int currentCharacter;
    /**
     * 1 while the active character walks a segment between two nodes, 0 while it stands on
     * currentNode.
     */
    public static int moveState;
    /**
     * Position in the queue of the message on screen, or -1 when no dialog is open; the walking
     * game, map, stack game and dice race skip their updates while it is not -1, and paint draws
     * the dialog over everything whenever it is set.
     */
    static int messageIndex;
    /**
     * -1 means no scene is loaded, so the next handover in state 7 loads whatever nextScene asks
     * for.
     */
    public static int currentScene;
    /**
     * The dialog queue is three parallel arrays holding, per message, an owner id and the string
     * ids of title and body; the first messageCount slots are valid.
     */
    static int[] messageOwners;
    static int[] messageBodies;
    static int messageCount;
    static int[] messageTitles;
    public static int menuSelection;
    public static Graphics graphics;
    public static Graphics bufferGraphics;
    /**
     * Frames run since start; run wraps it to 0 at 20000, and paintTitle blinks its prompt from
     * the value modulo 10.
     */
    public static long frameCount;
    /**
     * Chooses what run updates and paint draws: 0 ends the loop, 1 title, 2 plain scene, 3 walking
     * game, 7 loading handover, 8 map, 9 dice race, 10 sliding puzzle, 11 stack game, 12 splash,
     * 13 white intro, 14 scene on black; other values update and draw nothing.
     */
    public static int state;
    /**
     * Hint text drawn in the HUD; paintHud compares it by reference with the literal "", so
     * clearing it must assign that literal and not an empty string built at run time.
     */
    public static String hint;
    /**
     * While above 0, updateKeys throws away the input of one frame per count and leaves keysHeld
     * unchanged.
     */
    public static int inputDelay;
    /**
     * HUD picture of the held item; updateItem switches its animation to match vars[12] every
     * frame.
     */
    Animation itemIcon;
    public static boolean painting;
    public static int currentItem;
    /**
     * keyPressed and keyReleased keep keysDown current as events arrive; once per frame updateKeys
     * copies it into keysHeld and puts the bits that were not held on the frame before into
     * keysPressed. Bit meanings come from keyMask.
     */
    public static int keysHeld;
    public static int keysDown;
    public static int keysPressed;
    /**
     * Bit 1 makes paintOverlay draw string 1; no other bit is tested.
     */
    public static int overlayFlags;
    /**
     * Character that takes over once the active one reaches its home node, or -1; while set,
     * updateCursor ignores clicks on nodes and objects and updateGame ignores the map key.
     */
    public static int pendingCharacter;
    /**
     * Requested state and scene, applied by the loading state 7; -1 means none requested.
     */
    public static int nextState;
    public static int nextScene;
    /**
     * Script entry deferred by opcode 400 until the active character stands on targetNode, or -1.
     */
    public static int pendingScript;
    /**
     * Node the outgoing character stood on when a swap was queued; the incoming character walks
     * there after the swap if that node's terrain is 0.
     */
    public static int pendingNode;
    /**
     * Operand registers of runScript; they are static, so their values only mean something inside
     * the opcode that just read them.
     */
    public static short operandIndex;
    public static short operandValue;
    public static short operandJump;
    public static short opcode;
    /**
     * State and scene the map returns to; -1 until the map is opened from the walking game.
     */
    public static int returnState;
    public static int returnScene;
    /**
     * Layout of the loaded scene; its node graph is in the static ScreenLayout fields nodeCount,
     * distances, xCoords, yCoords, terrain and nodeSize.
     */
    public static ScreenLayout scene;
    public static SoundManager sound;
    /**
     * Loop counter of resetVars kept as a field; entryCount ends up as the number of script
     * entries found.
     */
    public static int resetIndex;
    public static int entryCount;
    /**
     * currentTime minus startTime times the white intro of state 13, which lasts 5000 ms.
     */
    public static long currentTime;
    public static long startTime;
    /**
     * The loading state holds its switch while this is 0 or above.
     */
    public static int pendingLoad;
    /**
     * Game flags, saved byte for byte by persist. Indices with a meaning in this class: 1 and 2
     * switch sound and vibration for opcode 300, 3 tells whether a save exists, 8 is set when the
     * map opens, 12 holds the held item with -1 for none, and 300 + n is set to 3 by opcode 300.
     * Values are bytes, so additions wrap past 127.
     */
    public static byte[] vars;
    public static Animation[] characters;
    /**
     * Scene number each character is in; only characters whose value equals currentScene are
     * animated and drawn.
     */
    public static int[] characterScenes;
    public static ImageBank characterImages;
    /**
     * Per-frame step of the active character in 1/256 pixel, set at the start of each segment by
     * updateMovement.
     */
    public int stepX;
    public int stepY;
    /**
     * Character positions with 8 fractional bits, so 256 is one pixel; updateCharacters shifts
     * them right by 8 before placing the animations.
     */
    public static int[] characterX;
    public static int[] characterY;
    /**
     * Extra cursor speed in 1/16 pixel per frame; grows by 4 for each held direction each frame
     * and drops to 0 when any direction key is released.
     */
    public static int cursorAccel;
    public static Sprite cursor;
    /**
     * Cursor position with 4 fractional bits, clamped by updateCursor to 0..3840, which is 0..240
     * pixels.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Node the active character walks toward; equals currentNode once it stands there.
     */
    public static int targetNode;
    static String messageBody;
    static String messageTitle;
    public static BitmapFont font;
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Position of the walker of scene 14, with 8 fractional bits like the character positions.
     */
    public static int npcX;
    public static int npcY;
    /**
     * Index into scene.sprites for the walker: 5 while it moves right, 4 otherwise.
     */
    public static int npcSprite;
    /**
     * Node the walker heads for; updateNpc draws a new one in 0..47 each time it arrives.
     */
    public static int npcTarget;
    public int npcStepX;
    public int npcStepY;
    public static int npcNextNode;
    public static int npcNode;
    public static int npcSteps;
    public static Animation rightPanel;
    public static Animation[] portraits;
    public static Animation bottomPanel;
    public static Animation leftPanel;
    public static int nextNode;
    public static int[] itemAnimations;
    /**
     * Column and row of the blank cell of puzzle.
     */
    public short emptyX;
    public short emptyY;
    /**
     * Sliding puzzle as [column][row]; values 1 to 8 are tiles drawn with scene sprite 10 + value,
     * 0 is the blank.
     */
    public short[][] puzzle;
    /**
     * Dice race state: positions count squares along a track of 16 nodes, so position % 16 picks
     * the node; passing square 48 ends a level, and lives start at 3.
     */
    public static short opponentLives;
    public static short opponentPos;
    public static short level;
    public static short playerLives;
    public static short playerPos;
    /**
     * True during the player's turn; updateBoardGame flips it after each move that does not end
     * the level.
     */
    public static boolean playerTurn;
    /**
     * Countdown shared by the mini-games: frames before the opponent rolls in the dice race, time
     * left from 1000 in the stack game, and shuffle moves left from 90 in the puzzle.
     */
    public static short timer;
    /**
     * Step of the running mini-game: in the dice race 0 spinning die, 1 die stopped, 2 moving, 3
     * waiting for 5; in the puzzle 0 setup, 1 shuffling, 2 playing.
     */
    public static short phase;
    /**
     * Die counter 0..17 whose face is dice / 3 + 1, so each face covers three values; the puzzle
     * keeps its last shuffle direction here, and paintStackGame uses it as a sprite index and
     * overwrites it.
     */
    public static short dice;
    static MoominAdventure instance;
    /**
     * Whole string resource, one char per byte; null until loadStrings has read it.
     */
    private StringBuffer strings;
    /**
     * Image bank for scene and item graphics, filled by init.
     */
    ImageBank images = new ImageBank(20, "");
    public static int currentNode;
    /**
     * Frames left in the active character's current segment.
     */
    public static int stepsLeft;
    /**
     * Counts frames up to 20, when run calls System.gc and starts over.
     */
    public static int gcCounter;
    /**
     * Index of the scene object under the cursor, or -1.
     */
    static int hoveredObject;

    static {
        frameCount = 0L;
        // The title state is the declared start, but init switches to the intro state 13 before
        // the first frame runs.
        state = 1;
        returnState = -1;
        nextState = -1;
        hint = "";
        started = false;
        fullRedraw = true;
        hidden = false;
        gcCounter = 0;
        overlayFlags = 0;
        font = new BitmapFont(1, 5);
        pendingLoad = -1;
        scene = new ScreenLayout();
        currentScene = -1;
        nextScene = -1;
        returnScene = -1;
        backBuffer = null;
        startTime = 0L;
        currentTime = 0L;
        painting = false;
        graphics = null;
        bufferGraphics = null;
        sound = null;
        // HUD animation number for each item id that vars[12] can hold.
        itemAnimations = new int[]{6, 19, 11, 12, 5, 20, 2, 4, 16, 14, 15, 13, 18, 17, 8, 0, 15, 1, 3, 21, 7, 10, 142, 143};
        currentItem = -1;
        inputDelay = 0;
        keysPressed = 0;
        keysDown = 0;
        keysHeld = 0;
        // 400 flag bytes, all 0 until init calls resetVars.
        vars = new byte[400];
        pendingScript = -1;
        // Room for the start positions of 200 entries, filled by resetVars.
        scriptEntries = new short[200];
        // Event scripts: opcodes with their operands; 10000 marks the start of each entry
        script = new short[]{10000, 6, 2, 1, 10000, 5, 1, 0, 5, 4, 1, 1, 10000, 2, 3, 0, 7, 202, 7, 203, 2, 6, 22, 1, 16,
                312, 1, 1, 4, 312, 2, 2, 4, 312, 3, 3, 4, 312, 0, 0, 4, 202, 7, 203, 3, 6, 4, 14, 1, 10000, 5, 12, 0, 1,
                10000, 302, -1, 11, 4, 400, 313, 11, 1, 310, -1, 175, 176, 5, 22, 0, 300, 0, 1, 10000, 302, -1, 4, 5,
                400, 313, 4, 0, 1, 310, -1, 171, 172, 5, 23, 0, 5, 25, 0, 300, 1, 1, 10000, 302, -1, 11, 5, 400, 313,
                11, 0, 1, 2, 12, 6, 1, 1, 5, 20, 0, 5, 21, 1, 5, 22, 3, 5, 12, -1, 1, 10000, 304, 2, 1, 1, 302, -1, 9,
                5, 400, 313, 9, 0, 1, 11, 12, 0, 1, 1, 5, 26, 0, 5, 27, 1, 5, 12, -1, 1, 10000, 5, 12, 1, 1, 10000, 302,
                -1, 10, 5, 400, 313, 10, 0, 1, 2, 12, 1, 1, 1, 10, 27, 0, 1, 1, 5, 24, 3, 5, 12, -1, 5, 301, 0, 1,
                10000, 302, -1, 4, 9, 302, -1, 0, 5, 400, 313, 4, 0, 1, 5, 32, 0, 300, 6, 1, 10000, 302, -1, 10, 5, 400,
                313, 10, 0, 1, 304, 3, 1, 1, 202, 7, 203, 3, 6, 5, 311, 5, 5, 1, 10000, 5, 12, 6, 1, 10000, 304, 3, 1,
                1, 302, -1, 4, 5, 400, 313, 4, 0, 1, 202, 7, 203, 3, 6, 4, 311, 10, 4, 1, 10000, 302, -1, 1, 5, 400,
                313, 1, 0, 1, 202, 7, 203, 3, 6, 4, 311, 12, 4, 1, 10000, 304, 2, 1, 1, 302, -1, 12, 5, 400, 313, 12, 0,
                1, 2, 12, 4, 1, 1, 10, 28, 0, 1, 1, 5, 29, 3, 5, 12, -1, 5, 28, 0, 5, 37, 0, 5, 38, 0, 5, 36, 2, 1,
                10000, 0, 1, 10000, 303, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1, 310, -1, 259, 260, 5, 39, 0, 5, 40,
                0, 300, 2, 1, 10000, 302, -1, 12, 5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 6, 311, 14, 6, 1, 10000,
                302, -1, 11, 5, 400, 313, 11, 0, 1, 310, -1, 179, 180, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 0, 1, 310,
                -1, 177, 178, 1, 10000, 5, 12, 2, 1, 10000, 5, 12, 19, 1, 10000, 5, 12, 5, 1, 10000, 5, 12, 15, 1,
                10000, 5, 12, 17, 1, 10000, 5, 12, 18, 1, 10000, 5, 12, 7, 1, 10000, 5, 12, 4, 1, 10000, 5, 12, 20, 1,
                10000, 5, 12, 14, 1, 10000, 5, 342, 1, 310, -1, 273, 299, 1, 10000, 5, 12, 21, 1, 10000, 5, 12, 2, 1,
                10000, 5, 12, 3, 1, 10000, 5, 12, 11, 1, 10000, 5, 12, 9, 1, 10000, 5, 12, 16, 1, 10000, 5, 12, 8, 1,
                10000, 5, 12, 12, 1, 10000, 5, 12, 5, 1, 10000, 302, -1, 4, 5, 400, 313, 4, 0, 1, 2, 333, 1, 13, 310,
                -1, 189, 190, 310, 1, 189, 191, 310, 2, 189, 192, 1, 202, 7, 203, 3, 6, 8, 311, 4, 8, 1, 10000, 302, -1,
                4, 5, 400, 313, 4, 0, 1, 2, 12, 17, 1, 1, 5, 333, 1, 310, -1, 193, 194, 5, 12, -1, 1, 10000, 202, 7,
                203, 3, 6, 8, 1, 10000, 302, -1, 14, 5, 400, 313, 14, 0, 1, 202, 7, 203, 3, 6, 5, 311, 12, 5, 1, 10000,
                302, -1, 10, 5, 400, 313, 10, 0, 1, 310, -1, 185, 186, 5, 350, 1, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5,
                400, 313, 7, 0, 1, 2, 44, 0, 1, 1, 2, 350, 1, 1, 1, 310, -1, 265, 266, 5, 50, 0, 5, 49, 0, 5, 52, 2, 5,
                57, 1, 5, 55, 2, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1, 310, -1, 267, 196, 5, 52, 0,
                5, 51, 0, 5, 54, 2, 5, 53, 1, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1, 10, 48, 0, 5,
                310, -1, 267, 196, 1, 202, 7, 203, 3, 6, 7, 311, 5, 7, 1, 10000, 304, 2, 1, 1, 302, -1, 6, 5, 400, 313,
                6, 0, 1, 2, 12, 5, 1, 1, 10, 54, 0, 1, 1, 302, -1, 6, 5, 400, 313, 6, 0, 1, 5, 48, 1, 5, 12, -1, 5, 305,
                0, 1, 10000, 302, -1, 3, 5, 400, 313, 3, 0, 1, 310, -1, 181, 182, 1, 10000, 310, -1, 187, 188, 1, 10000,
                310, -1, 183, 184, 1, 10000, 302, -1, 6, 5, 400, 313, 6, 0, 1, 202, 7, 203, 3, 6, 6, 311, 7, 6, 1,
                10000, 302, -1, 1, 5, 400, 313, 1, 0, 1, 310, -1, 271, 272, 5, 59, 0, 5, 60, 0, 300, 17, 1, 10000, 302,
                -1, 12, 5, 400, 313, 12, 0, 1, 310, -1, 197, 198, 1, 10000, 302, -1, 8, 5, 400, 313, 8, 0, 1, 310, -1,
                199, 200, 1, 10000, 302, -1, 6, 5, 400, 313, 6, 0, 1, 310, -1, 255, 256, 5, 33, 0, 300, 19, 1, 10000,
                302, -1, 9, 5, 400, 313, 9, 0, 1, 310, -1, 257, 258, 5, 29, 0, 300, 5, 1, 10000, 302, -1, 7, 5, 400,
                313, 7, 0, 1, 310, -1, 263, 264, 5, 44, 0, 300, 3, 1, 10000, 304, 2, 1, 1, 2, 12, 2, 1, 1, 5, 304, 3, 5,
                303, 0, 5, 302, 0, 5, 12, -1, 1, 10000, 304, 2, 1, 1, 2, 12, 3, 1, 1, 5, 304, 3, 5, 303, 0, 5, 302, 0,
                5, 12, -1, 1, 10000, 0, 1, 10000, 2, 28, 0, 14, 302, -1, 12, 5, 400, 313, 12, 0, 1, 310, -1, 273, 53, 1,
                302, -1, 12, 5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 5, 311, 1, 5, 1, 10000, 302, -1, 4, 5, 400, 313,
                4, 0, 1, 202, 7, 203, 3, 6, 6, 311, 4, 6, 2, 299, 0, 6, 5, 62, 0, 5, 61, 0, 1, 10000, 302, -1, 9, 5,
                400, 313, 9, 0, 1, 202, 7, 203, 3, 6, 9, 311, 4, 9, 2, 299, 0, 6, 5, 61, 0, 5, 62, 0, 1, 10000, 302, -1,
                4, 5, 400, 313, 4, 0, 1, 202, 7, 203, 3, 6, 8, 311, 9, 8, 1, 10000, 302, -1, 34, 5, 400, 313, 34, 0, 1,
                202, 7, 203, 3, 6, 10, 311, 4, 10, 1, 10000, 302, -1, 7, 5, 400, 313, 7, 0, 1, 5, 76, 2, 5, 77, 1, 2,
                299, 1, 6, 5, 76, 0, 5, 77, 0, 202, 7, 203, 3, 6, 11, 311, 5, 11, 1, 10000, 302, -1, 5, 5, 400, 313, 5,
                0, 1, 202, 7, 203, 3, 6, 10, 311, 7, 10, 1, 10000, 302, -1, 6, 5, 400, 313, 6, 0, 1, 202, 7, 203, 3, 6,
                12, 311, 7, 12, 1, 10000, 302, -1, 7, 5, 400, 313, 7, 0, 1, 202, 7, 203, 3, 6, 10, 311, 6, 10, 1, 10000,
                302, -1, 0, 5, 400, 313, 0, 0, 1, 310, 7, 204, 208, 5, 299, 1, 1, 10000, 304, 3, 1, 1, 302, -1, 19, 5,
                400, 313, 19, 0, 1, 302, -1, -1, 1, 1, 2, 12, 15, 1, 1, 5, 65, 0, 5, 66, 2, 5, 67, 1, 300, 11, 5, 12,
                11, 310, -1, 93, 94, 1, 10000, 302, -1, 8, 5, 400, 313, 8, 0, 1, 310, -1, 211, 212, 1, 10000, 302, -1,
                8, 5, 400, 313, 8, 0, 1, 310, -1, 211, 212, 1, 10000, 1, 10000, 302, -1, 20, 5, 400, 313, 20, 0, 1, 310,
                0, 219, 220, 1, 10000, 302, -1, 23, 5, 400, 313, 23, 0, 1, 5, 75, 0, 5, 74, 0, 300, 9, 1, 10000, 302,
                -1, 21, 5, 400, 313, 21, 0, 1, 10, 332, 0, 5, 310, 7, 273, 229, 1, 310, 7, 273, 230, 1, 10000, 302, -1,
                10, 5, 400, 313, 10, 0, 1, 310, 4, 273, 295, 5, 334, 1, 1, 10000, 302, -1, 17, 5, 400, 313, 17, 0, 1,
                310, -1, 221, 222, 1, 10000, 302, -1, 5, 5, 400, 313, 5, 0, 1, 310, -1, 223, 224, 1, 10000, 302, -1, 5,
                5, 400, 313, 5, 0, 1, 310, -1, 225, 226, 1, 10000, 302, -1, 5, 5, 400, 313, 5, 0, 1, 310, -1, 225, 228,
                1, 10000, 302, -1, 9, 5, 400, 313, 9, 0, 1, 2, 336, 1, 5, 310, -1, -1, 242, 1, 2, 338, 1, 5, 310, -1,
                273, 241, 1, 202, 7, 203, 3, 6, 15, 311, 0, 15, 1, 10000, 1, 10000, 302, -1, 8, 5, 400, 313, 8, 0, 1,
                202, 7, 203, 3, 6, 13, 311, 0, 13, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 0, 1, 202, 7, 203, 3, 6, 10,
                311, 8, 10, 1, 10000, 302, -1, 4, 5, 400, 313, 4, 0, 1, 202, 7, 203, 3, 6, 9, 311, 34, 9, 1, 10000, 202,
                7, 203, 3, 6, 10, 311, 0, 10, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1, 202, 7, 203, 3,
                6, 14, 311, 0, 14, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 0, 1, 202, 7, 203, 3, 6, 13, 311, 7, 13, 1,
                10000, 302, -1, 21, 5, 400, 313, 21, 0, 1, 10, 334, 1, 12, 5, 343, 0, 5, 344, 0, 5, 345, 1, 5, 346, 2,
                202, 7, 203, 3, 6, 16, 311, 0, 16, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 0, 1, 202, 7, 203, 3, 6, 15,
                311, 21, 15, 1, 10000, 302, -1, 12, 5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 17, 311, 12, 17, 1, 10000,
                302, -1, 12, 5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 16, 311, 12, 16, 10, 339, 4, 4, 310, -1, 273,
                311, 1, 10000, 302, -1, 10, 5, 400, 313, 10, 0, 1, 202, 7, 203, 3, 6, 12, 311, 9, 12, 1, 10000, 302, -1,
                25, 5, 400, 313, 25, 0, 1, 10, 340, 0, 8, 310, 9, 2, 288, 400, 304, 1, 1, 1, 5, 340, 1, 10, 340, 1, 9,
                202, 7, 203, 9, 6, 18, 5, 340, 0, 1, 10000, 302, -1, 13, 5, 400, 313, 13, 0, 1, 10, 330, 0, 5, 310, 5,
                213, 214, 1, 310, 5, 215, 216, 1, 10000, 302, -1, 22, 5, 400, 313, 22, 0, 1, 10, 335, 1, 5, 310, 8, 234,
                238, 1, 310, 8, 234, 235, 5, 335, 1, 1, 10000, 2, 12, 16, 1, 1, 302, -1, 22, 5, 400, 313, 22, 0, 1, 5,
                12, -1, 5, 316, 0, 5, 335, 1, 5, 336, 1, 310, 8, 234, 239, 310, 8, 234, 240, 5, 112, 2, 1, 10000, 302,
                -1, 13, 5, 400, 313, 13, 0, 1, 2, 12, 12, 1, 1, 302, -1, -1, 5, 400, 313, 6, 0, 1, 5, 12, -1, 5, 312, 0,
                300, 7, 5, 330, 1, 5, 307, 3, 310, -1, 217, 218, 5, 65, 2, 1, 10000, 302, -1, 15, 5, 400, 313, 15, 0, 1,
                10, 150, 0, 5, 310, 6, 273, 384, 1, 10, 150, 1, 5, 310, 6, 273, 244, 1, 10, 150, 2, 5, 310, 6, 273, 247,
                1, 10, 150, 3, 18, 10, 338, 1, 5, 310, -1, 273, 253, 1, 310, -1, 273, 249, 310, -1, 273, 251, 1, 10000,
                1, 10000, 302, -1, 15, 5, 400, 313, 15, 0, 1, 10, 12, 18, 37, 5, 328, 1, 5, 12, -1, 5, 318, 0, 17, 150,
                1, 10, 150, 3, 16, 5, 329, 1, 310, 6, 273, 248, 310, 6, 273, 249, 310, 6, 273, 251, 1, 310, 6, 273, 383,
                1, 10, 12, 7, 41, 5, 12, -1, 5, 307, 0, 17, 150, 2, 10, 150, 3, 20, 5, 329, 1, 310, -1, 273, 246, 310,
                6, 273, 382, 310, 6, 273, 249, 310, 6, 273, 251, 1, 310, -1, 273, 246, 310, 6, 273, 247, 1, 1, 10000,
                304, 1, 1, 1, 302, -1, 14, 5, 400, 313, 14, 0, 1, 2, 329, 1, 5, 310, -2, 273, 250, 1, 10, 341, 0, 7,
                310, -2, 273, 251, 5, 341, 1, 10, 341, 1, 9, 202, 7, 203, 11, 6, 19, 5, 341, 0, 1, 10000, 1, 10000, 1,
                10000, 303, -1, 1, 1, 302, -1, 11, 5, 400, 313, 11, 0, 1, 310, -1, 261, 262, 5, 43, 0, 300, 18, 1,
                10000, 304, -1, 1, 1, 11, 12, 11, 1, 1, 302, -1, 21, 5, 400, 313, 21, 0, 1, 5, 12, -1, 5, 311, 0, 300,
                16, 5, 332, 1, 310, 7, 273, 231, 1, 10000, 302, -1, 44, 5, 400, 313, 44, 0, 1, 5, 95, 0, 300, 12, 1,
                10000, 302, -1, 11, 5, 400, 313, 11, 0, 1, 5, 101, 0, 5, 100, 0, 300, 20, 1, 10000, 302, -1, 4, 5, 400,
                313, 4, 0, 1, 5, 103, 0, 5, 102, 0, 300, 14, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 1,
                12, 12, 14, 21, 5, 12, -1, 5, 314, 0, 300, 13, 5, 106, 1, 5, 104, 0, 5, 105, 0, 310, -1, 273, 297, 1,
                10000, 310, -1, 273, 296, 1, 10000, 310, 9, 278, 286, 5, 340, 2, 300, 15, 202, 7, 203, 3, 6, 10, 311,
                25, 10, 1, 10000, 310, 9, 278, 287, 202, 7, 203, 3, 6, 10, 311, 25, 10, 1, 10000, 310, -1, 273, 281,
                310, 6, 273, 282, 310, 6, 273, 280, 5, 341, 2, 5, 338, 1, 202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 10000,
                310, -1, 279, 283, 5, 341, 1, 202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 10000, 310, -1, 273, 289, 401, 202,
                7, 203, 3, 6, 13, 311, 7, 13, 5, 312, 0, 5, 12, -1, 2, 330, 1, 3, 5, 95, 3, 1, 10000, 310, -1, 278, 291,
                310, -1, 278, 292, 5, 342, 2, 5, 108, 2, 5, 109, 1, 202, 7, 203, 3, 6, 16, 311, 14, 16, 1, 10000, 310,
                -1, 279, 293, 202, 7, 203, 3, 6, 16, 311, 14, 16, 1, 10000, 304, 0, 1, 1, 10, 342, 2, 5, 310, -1, 273,
                294, 1, 302, -1, 14, 5, 400, 313, 14, 0, 1, 2, 342, 1, 5, 310, -1, 273, 290, 1, 5, 342, 1, 202, 7, 203,
                10, 6, 21, 5, 342, 1, 1, 10000, 302, -1, 8, 5, 400, 313, 8, 0, 1, 310, 4, 273, 298, 1, 10000, 202, 7,
                203, 2, 6, 2, 1, 10000, 202, 7, 203, 2, 6, 3, 1, 10000, 202, 7, 203, 2, 6, 23, 1, 10000, 202, 7, 203, 0,
                1, 10000, 2, 1, 1, 10, 5, 1, 1, 5, 200, 1, 5, 201, 0, 1, 5, 1, 0, 5, 200, 0, 5, 201, 1, 1, 10000, 2, 2,
                1, 10, 5, 2, 1, 5, 202, 1, 5, 203, 0, 1, 5, 2, 0, 5, 202, 0, 5, 203, 1, 1, 10000, 202, 7, 203, 2, 6, 1,
                1, 10000, 303, -1, 1, 1, 302, -1, 19, 5, 400, 313, 19, 0, 1, 300, 22, 310, -1, 300, 301, 5, 114, 0, 5,
                113, 0, 1, 10000, 303, -1, 1, 1, 302, -1, 13, 5, 400, 313, 13, 0, 1, 300, 23, 310, -1, 300, 302, 5, 116,
                0, 5, 115, 0, 1, 10000, 2, 347, 1, 3, 5, 12, 22, 2, 347, 0, 4, 310, -1, 303, 304, 1, 10000, 2, 348, 1,
                3, 5, 12, 23, 2, 348, 0, 4, 310, -1, 303, 305, 1, 10000, 302, 1, 14, 5, 400, 313, 14, 0, 1, 10, 12, 22,
                7, 202, 7, 203, 11, 6, 19, 1, 10, 12, 23, 7, 202, 7, 203, 11, 6, 19, 1, 1, 10000, 10, 348, 1, 3, 5, 117,
                2, 5, 12, -1, 5, 347, 1, 310, -1, 303, 304, 202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 10000, 10, 347, 1, 3,
                5, 117, 2, 5, 12, -1, 5, 348, 1, 310, -1, 303, 305, 202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 10000, 302,
                -1, 4, 5, 400, 313, 4, 0, 1, 310, -1, 273, 254, 300, 8, 5, 93, 0, 5, 92, 0, 1, 10000, 304, 1, 1, 1, 302,
                -1, 10, 5, 400, 313, 10, 0, 1, 10, 12, 8, 12, 310, -1, 273, 306, 5, 12, -1, 5, 308, 0, 13, 339, 10, 12,
                9, 12, 310, -1, 273, 307, 5, 12, -1, 5, 309, 0, 13, 339, 10, 12, 19, 12, 310, -1, 273, 308, 5, 12, -1,
                5, 319, 0, 13, 339, 10, 12, 20, 12, 310, -1, 273, 309, 5, 12, -1, 5, 320, 0, 13, 339, 10, 339, 4, 16,
                310, -1, 273, 310, 5, 111, 2, 5, 110, 1, 5, 346, 0, 5, 345, 0, 1, 10000, 2, 340, 1, 17, 310, 0, 273,
                312, 310, 4, 273, 313, 310, 0, 273, 314, 5, 340, 1, 400, 1, 202, 7, 203, 14, 6, 26, 1, 10000, 15, 202,
                7, 203, 3, 1, 10000, 16, 312, 1, 1, 4, 312, 2, 2, 4, 312, 3, 3, 4, 312, 0, 0, 4, 202, 7, 203, 3, 6, 4,
                14, 1, 10000, 5, 1, 1, 5, 200, 1, 5, 201, 0, 202, 7, 203, 1, 6, 20, 314, 1, 10000, 5, 1, 0, 5, 200, 0,
                5, 201, 1, 202, 7, 203, 1, 6, 20, 1, 10000, 10, 341, 0, 10, 5, 341, 1, 5, 120, 0, 5, 121, 1, 1, 10, 341,
                1, 10, 5, 341, 2, 5, 121, 0, 5, 122, 1, 1, 10, 341, 2, 10, 5, 341, 3, 5, 122, 0, 202, 7, 203, 2, 6, 1,
                1, 1};
        opcode = 0;
        operandIndex = 0;
        operandValue = 0;
        operandJump = 0;
        scriptPos = 0;
        cursorX = 0;
        cursorY = 0;
        cursorAccel = 0;
        cursor = new Sprite();
        hoveredObject = 0;
        npcSprite = 4;
        currentCharacter = 0;
        moveState = 0;
        // Bank for character, portrait and panel graphics, read from the chars/ folder; the HUD
        // draws from it.
        characterImages = new ImageBank(10, "chars/");
        characters = new Animation[4];
        characterX = new int[4];
        characterY = new int[4];
        characterScenes = new int[4];
        bottomPanel = null;
        leftPanel = null;
        rightPanel = null;
        portraits = new Animation[11];
        characterMenuOpen = false;
        menuSelection = 0;
        pendingCharacter = -1;
        pendingNode = -1;
        // Set before the three message arrays below, which take their length from it.
        messageCapacity = 10;
        messageTitle = "";
        messageBody = "";
        messageOwners = new int[messageCapacity];
        messageTitles = new int[messageCapacity];
        messageBodies = new int[messageCapacity];
        messageIndex = -1;
        messageCount = 0;
        // One height per stack-game column.
        stackHeights = new short[3];
    }

    public MoominAdventure() {
        // false keeps key events flowing to keyPressed and keyReleased, which feed keysDown.
        super(false);
        itemIcon = new Animation();
        strings = null;
        npcStepX = 0;
        npcStepY = 0;
        // 3 by 3 grid, all blank until updatePuzzle sets it up.
        puzzle = new short[3][3];
        setFullScreenMode(true);
        // Published before any static helper needs the instance's string buffer or image bank.
        instance = this;
    }

    // Writes the game state to the record store when save is true, otherwise reads it back
    private static boolean persist(boolean save) {
        RecordStore store;
        try {
            // Opens the store, creating it when absent, and lists its records; only the first
            // record the enumeration returns is read or replaced.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("MoominAdventures_S60", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                // Save layout: bytes 0..399 are vars, 401 the active character, 402..405 the
                // scenes of the four characters; byte 400 and bytes 406..409 stay 0.
                byte[] data = new byte[410];
                for (int index = 0; index < 400; index++) {
                    data[index] = vars[index];
                }
                data[401] = (byte) currentCharacter;
                data[402] = (byte) characterScenes[0];
                data[403] = (byte) characterScenes[1];
                data[404] = (byte) characterScenes[2];
                data[405] = (byte) characterScenes[3];
                try {
                    if (enumeration.hasNextElement()) {
                        // Replaces the first record instead of adding another, so repeated saves
                        // do not pile up; an empty store gets a new record.
                        store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                    } else {
                        store.addRecord(data, 0, data.length);
                    }
                    // Marks that a save exists; this runs after the copy, so the stored bytes keep
                    // the value vars[3] had before.
                    vars[3] = 1;
                } catch (Exception e) {
                    return false;
                }
            } else {
                try {
                    byte[] record;
                    // With no records nextRecordId throws InvalidRecordIDException, handled below;
                    // a record shorter than 100 bytes is refused.
                    if ((record = store.getRecord(enumeration.nextRecordId())).length < 100) {
                        return false;
                    }
                    for (int index = 0; index < 400; index++) {
                        vars[index] = record[index];
                    }
                    currentCharacter = record[401];
                    // Clearing currentScene makes the next handover in state 7 see nextScene as
                    // different and load it, even when it is the scene on screen.
                    currentScene = -1;
                    characterScenes[0] = record[402];
                    characterScenes[1] = record[403];
                    characterScenes[2] = record[404];
                    characterScenes[3] = record[405];
                    // Play resumes in the saved scene of the saved active character; the switch
                    // only happens once state 7 runs.
                    nextScene = characterScenes[currentCharacter];
                } catch (InvalidRecordIDException e) {
                    // Rewinds the enumeration before reporting that nothing could be loaded.
                    enumeration.reset();
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return true;
    }

    /**
     * Appends one message to the dialog queue; title and body are string ids resolved through
     * getString. A message arriving when messageCapacity entries are queued is dropped without
     * notice.
     */
    public static void queueMessage(int owner, int title, int body) {
        if (messageCount == messageCapacity) {
            return;
        }
        messageOwners[messageCount] = owner;
        messageTitles[messageCount] = title;
        messageBodies[messageCount] = body;
        messageCount++;
        // The first message opens the dialog at once; later ones wait until updateMessage has
        // stepped past those before them.
        if (messageCount == 1) {
            // The about box draws through the same dialog layout, so the first message lays out
            // anew.
            font.markLayoutDirty();
            messageTitle = getString(messageTitles[0]);
            // The body is wrapped by the font to width 209 before it is stored for display.
            messageBody = font.wrap(getString(messageBodies[0]), 209);
            messageIndex = 0;
        }
    }

    /**
     * Clears only the newly pressed bits; keysHeld stays, so a key still held is not reported as
     * pressed again until it is released and pressed anew.
     */
    private static void clearPressed() {
        keysPressed = 0;
    }

    /**
     * Draws the scene, then each tile at 66 + column * 34, 65 + row * 34 with sprite 10 + its
     * value; tile 5 at column 1, row 2 uses sprite 15 at (100, 133). The blank cell draws nothing.
     */
    private void paintPuzzle() {
        scene.paint(true);
        graphics.setClip(0, 0, 240, 320);
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                if (puzzle[column][row] > 0) {
                    scene.sprites[10 + puzzle[column][row]].setPosition(66 + column * 34, 65 + row * 34);
                    scene.sprites[10 + puzzle[column][row]].draw(graphics, instance.images);
                }
            }
        }
        font.drawText(graphics, 120, 184, "press 0 to exit", Graphics.HCENTER);
    }

    /**
     * Returns the text for an id: a 16-bit offset per id, plus 770, the size of the 385-entry
     * table, points at text that ends at a zero char. Inside the text a lone backslash is dropped
     * and backslash followed by n becomes a newline. Ids outside 0..384 give the text Invalid
     * String ID.
     */
    private String lookupString(int id) {
        String text = "";
        if (id >= 0 && id < 385) {
            // a table of 385 two-byte offsets precedes the string data
            int offset = (strings.charAt((id << 1) + 1) << 8) + strings.charAt(id << 1);
            int pos = offset + 770;
            char ch = '\0';
            do {
                char previous = ch;
                // previous holds the char read before, so the n of a backslash-n pair turns into
                // the newline, while the backslash was already skipped on its own turn.
                if ((ch = strings.charAt(pos)) == 'n' && previous == '\\') {
                    text = text + '\n';
                } else if (ch != '\0' && ch != '\\') {
                    text = text + ch;
                }
                pos++;
            } while (ch != '\0');
            return text;
        }
        return "Invalid String ID";
    }

    // Shortest-path search from destination; returns the node that follows current on the way there
    private static int nextStep(int current, int destination) {
        // Grows a visited set outward from destination one node per round, adding the unvisited
        // node with the lowest total cost over positive edges; when current joins, the visited
        // node it was reached from is its neighbour on a shortest way, and that node is returned.
        // For a chain 0-1-2 with destination 2 and current 0, round one adds 1 from 2, round two
        // adds 0 from 1, so 1 comes back. Callers only ask while current differs from destination.
        int visitedCount = 1;
        byte[] visited = new byte[ScreenLayout.nodeCount];
        int[] cost = new int[ScreenLayout.nodeCount];
        for (int node = 0; node < ScreenLayout.nodeCount; node++) {
            visited[node] = 0;
            cost[node] = -1;
        }
        cost[destination] = 0;
        visited[destination] = 1;
        while (visitedCount < ScreenLayout.nodeCount) {
            int best = 100000;
            int bestNode = -1;
            int bestFrom = -1;
            for (int from = 0; from < ScreenLayout.nodeCount; from++) {
                if (visited[from] == 1) {
                    for (int to = 0; to < ScreenLayout.nodeCount; to++) {
                        int candidate;
                        // Only distances above 0 count as edges; 0 means the two nodes are not
                        // linked.
                        if (ScreenLayout.distances[from][to] > 0 && visited[to] == 0
                                && (candidate = cost[from] + ScreenLayout.distances[from][to]) < best) {
                            // Only the round's winner keeps a cost: a candidate that is beaten
                            // goes back to -1 and is priced again in a later round.
                            if (bestNode != -1) {
                                cost[bestNode] = -1;
                            }
                            best = candidate;
                            bestNode = to;
                            cost[to] = candidate;
                            bestFrom = from;
                        }
                    }
                }
            }
            visited[bestNode] = 1;
            // bestFrom is already in the set, so it lies one step nearer destination than current.
            if (bestNode == current) {
                return bestFrom;
            }
            visitedCount = 0;
            for (int node = 0; node < ScreenLayout.nodeCount; node++) {
                visitedCount += visited[node];
            }
        }
        // Reached when current is destination itself, since that node is in the set from the start
        // and never chosen.
        return 0;
    }

    // Maps a key code to the game's input bit mask
    private static long keyMask(int keyCode) {
        // Bit layout used by the whole class: 2 up, 4 left, 32 right and 64 down, shared by the
        // navigation codes and digits 2, 4, 6 and 8; 256 select, from code -5 or digit 5; 8 and 16
        // for codes -6 and -7; digits 1, 3, 7, 9 and 0 give 512, 1024, 2048, 4096 and 8192; * and
        // # give 16384 and 32768. Any other code gives 0.
        switch (keyCode) {
            case -7:
                return 16L;
            case -6:
                return 8L;
            case -5:
                return 256L;
            case -4:
                return 32L;
            case -3:
                return 4L;
            case -2:
                return 64L;
            case -1:
                return 2L;
            case 35:
                return 32768L;
            case 42:
                return 16384L;
            case 48:
                return 8192L;
            case 49:
                return 512L;
            case 50:
                return 2L;
            case 51:
                return 1024L;
            case 52:
                return 4L;
            case 53:
                return 256L;
            case 54:
                return 32L;
            case 55:
                return 2048L;
            case 56:
                return 64L;
            case 57:
                return 4096L;
            default:
                return 0L;
        }
    }

    /**
     * Tells whether the record store exists by opening it without creating it, which throws when
     * it is absent; a store holding no records still counts.
     */
    private static boolean saveExists() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("MoominAdventures_S60", false);
        } catch (Exception e) {
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return true;
    }

    /**
     * Pauses the loop through hidden while the canvas is off screen and drops any newly pressed
     * bits.
     */
    protected final void hideNotify() {
        hidden = true;
        clearPressed();
    }

    /**
     * Returns vars to a new game: zeroes every flag except 1, 2 and 200..203, which init sets and
     * which survive a reset, rebuilds scriptEntries, then writes the starting values below.
     */
    private static void resetVars() {
        resetIndex = 0;
        while (resetIndex < 400) {
            if (resetIndex != 2 && resetIndex != 1 && resetIndex != 201 && resetIndex != 200 && resetIndex != 203
                    && resetIndex != 202) {
                vars[resetIndex] = 0;
            }
            resetIndex++;
        }
        // -1 means no item is held; updateItem and opcode 300 use index 12.
        vars[12] = -1;
        entryCount = 0;
        resetIndex = 0;
        // Entry n is the n-th 10000 in script: markers at positions 0, 4 and 12 would make entries
        // 0, 1 and 2 start there. Any 10000 would be counted, so the value must not be used as an
        // operand.
        while (resetIndex < script.length) {
            if (script[resetIndex] == 10000) {
                scriptEntries[entryCount++] = (short) resetIndex;
            }
            resetIndex++;
        }
        // Starting values of single flags; where an index is written twice, the later value
        // stands.
        vars[27] = 0;
        vars[20] = 3;
        vars[21] = 0;
        vars[22] = 0;
        vars[25] = 2;
        vars[23] = 1;
        vars[26] = 2;
        vars[30] = 2;
        vars[32] = 3;
        vars[26] = 3;
        vars[29] = 0;
        vars[28] = 1;
        vars[31] = 2;
        vars[33] = 3;
        vars[35] = 2;
        vars[36] = 0;
        vars[37] = 2;
        vars[38] = 1;
        vars[39] = 2;
        vars[40] = 1;
        vars[41] = 2;
        vars[42] = 2;
        vars[43] = 3;
        vars[44] = 3;
        vars[45] = 2;
        vars[46] = 0;
        vars[47] = 2;
        vars[48] = 0;
        vars[49] = 1;
        vars[50] = 2;
        vars[51] = 1;
        vars[52] = 0;
        vars[53] = 0;
        vars[54] = 0;
        vars[55] = 0;
        vars[56] = 0;
        vars[57] = 0;
        vars[350] = 0;
        vars[58] = 2;
        vars[59] = 1;
        vars[60] = 2;
        vars[62] = 1;
        vars[61] = 2;
        vars[67] = 0;
        vars[66] = 0;
        vars[69] = 1;
        vars[68] = 2;
        vars[65] = 0;
        vars[70] = 1;
        vars[71] = 2;
        vars[74] = 2;
        vars[75] = 1;
        vars[76] = 2;
        vars[77] = 1;
        vars[332] = 0;
        vars[331] = 0;
        vars[87] = 2;
        vars[86] = 1;
        vars[88] = 0;
        vars[92] = 1;
        vars[93] = 2;
        vars[95] = 3;
        vars[100] = 1;
        vars[101] = 2;
        vars[102] = 1;
        vars[103] = 2;
        vars[343] = 1;
        vars[344] = 2;
        vars[334] = 0;
        vars[104] = 1;
        vars[105] = 2;
        vars[106] = 0;
        vars[107] = 0;
        vars[108] = 0;
        vars[109] = 0;
        vars[111] = 0;
        vars[110] = 0;
        vars[346] = 0;
        vars[345] = 0;
        vars[113] = 1;
        vars[114] = 2;
        vars[115] = 1;
        vars[116] = 2;
        vars[340] = 0;
        vars[328] = 0;
        vars[330] = 0;
        vars[338] = 0;
        vars[329] = 0;
        vars[120] = 1;
        vars[150] = 0;
    }

    /**
     * Makes character the active one and stands it on node. Callers pass the character number as
     * the node, so each character's home spot is the node numbered like it. Setting targetNode to
     * the same node ends any walk in progress.
     */
    private static void placeCharacter(int node, int character) {
        currentCharacter = character;
        characterX[currentCharacter] = ScreenLayout.xCoords[node] << 8;
        characterY[currentCharacter] = ScreenLayout.yCoords[node] << 8;
        targetNode = node;
        currentNode = node;
        moveState = 0;
    }

    /**
     * Loads all resources, resets the flags and starts the white intro in state 13 with scene 25;
     * run moves on to scene 24 in state 12 after 5 seconds.
     */
    private void init() {
        backBuffer = Image.createImage(240, 240);
        bufferGraphics = backBuffer.getGraphics();
        sound = new SoundManager();
        font.load("font_6", null);
        images.loadReferences("x.ref");
        images.loadChunks("x.chk");
        images.loadAnimations("x.anm");
        images.releaseAll();
        images.loadGroupImages(0);
        images.loadGroupImages(1);
        images.loadGroupImages(2);
        characterImages.loadReferences("chars/Anim.ref");
        characterImages.loadChunks("chars/Anim.chk");
        characterImages.loadAnimations("chars/Anim.anm");
        characterImages.releaseAll();
        // Character images come in 19 groups, all loaded up front.
        for (int group = 0; group < 19; group++) {
            characterImages.loadGroupImages(group);
        }
        // Character c starts on animation 3c; updateMovement uses 3c for standing, 3c + 1 for
        // walking left or straight up and down, and 3c + 2 for walking right.
        characters[0] = new Animation(0, 0, 0);
        characters[1] = new Animation(3, 0, 0);
        characters[2] = new Animation(6, 0, 0);
        characters[3] = new Animation(9, 0, 0);
        createAnimations();
        loadStringTable();
        // resetVars leaves 1, 2 and 200..203 alone, so their first values are written here, after
        // it.
        resetVars();
        vars[200] = 1;
        vars[202] = 1;
        vars[201] = 0;
        vars[203] = 0;
        vars[1] = 1;
        vars[2] = 1;
        cursor.loadImage("cursor.png");
        currentItem = -1;
        currentScene = 25;
        state = 13;
        scene.load(currentScene);
        // Start of the 5000 ms intro that run times.
        startTime = System.currentTimeMillis();
        // vars[3] tells the scripts whether a save can be loaded.
        if (!saveExists()) {
            vars[3] = 0;
            return;
        }
        vars[3] = 1;
    }

    private static void createAnimations() {
        // Panels and portraits for the HUD; portraits 0 to 3 belong to the four characters and
        // portraits[9] is the opponent token in the dice race.
        bottomPanel = new Animation(15, 120, 320);
        leftPanel = new Animation(14, 0, 0);
        rightPanel = new Animation(13, 240, 0);
        portraits[0] = new Animation(17, 16, 16);
        portraits[1] = new Animation(16, 16, 16);
        portraits[2] = new Animation(12, 16, 16);
        portraits[3] = new Animation(18, 16, 16);
        portraits[4] = new Animation(123, 16, 16);
        portraits[5] = new Animation(124, 16, 16);
        portraits[6] = new Animation(125, 16, 16);
        portraits[7] = new Animation(126, 16, 16);
        portraits[8] = new Animation(128, 16, 16);
        portraits[9] = new Animation(129, 16, 16);
    }

    protected final void keyPressed(int keyCode) {
        // Code -11 is ignored; any other key ORs its bits into keysDown.
        if (keyCode == -11) {
            return;
        }
        keysDown = (int) (keysDown | keyMask(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        // Because digits 2, 4, 5, 6 and 8 share bits with navigation codes, releasing one clears
        // the bit even while its twin is still held. Releasing any direction resets the cursor
        // acceleration.
        long mask = keyMask(keyCode);
        keysDown = (int) (keysDown & ~mask);
        if (mask == 2L || mask == 64L || mask == 4L || mask == 32L) {
            cursorAccel = 0;
        }
    }

    /**
     * Reads the whole resource as ISO-8859-1, one char per byte, so lookupString's offsets count
     * bytes. A missing file or read error is swallowed, leaving strings as
     * it was or partly filled.
     */
    private void loadStrings(String name) {
        try {
            InputStream in;
            // A missing resource is turned into an exception so that the catch below handles it
            // like a read error.
            if ((in = getClass().getResourceAsStream(name)) == null) {
                throw new Exception("File Does Not Exist(" + name + ")");
            }
            InputStreamReader reader = new InputStreamReader(in, "ISO-8859-1");
            strings = new StringBuffer();
            int read;
            while ((read = reader.read()) > -1) {
                strings.append((char) read);
            }
            reader.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Advances the active character one frame. When it is not at its target and not mid-segment,
     * nextStep gives the next node and the segment is split into as many frames as its distance:
     * from x 40 to x 100 over distance 30, stepX is (60 << 8) / 30 = 512, two pixels a frame for
     * 30 frames. A target changed mid-segment takes effect at the next node.
     */
    private void updateMovement() {
        if (currentNode != targetNode && moveState != 1) {
            nextNode = nextStep(currentNode, targetNode);
            stepX = (ScreenLayout.xCoords[nextNode] - ScreenLayout.xCoords[currentNode] << 8) / ScreenLayout.distances[nextNode][currentNode];
            stepY = (ScreenLayout.yCoords[nextNode] - ScreenLayout.yCoords[currentNode] << 8) / ScreenLayout.distances[nextNode][currentNode];
            stepsLeft = ScreenLayout.distances[nextNode][currentNode];
            moveState = 1;
            // Moving right picks animation 3c + 2; left and straight vertical moves pick 3c + 1.
            if (stepX > 0) {
                characters[currentCharacter].setAnimation(currentCharacter * 3 + 2, characters[currentCharacter].x,
                        characters[currentCharacter].y);
            } else {
                characters[currentCharacter].setAnimation(currentCharacter * 3 + 1, characters[currentCharacter].x,
                        characters[currentCharacter].y);
            }
        }
        if (moveState == 1) {
            characterX[currentCharacter] += stepX;
            characterY[currentCharacter] += stepY;
            stepsLeft--;
            // At 0 frames left the character stands on nextNode and may plan the next segment on
            // the following frame.
            if (stepsLeft <= 0) {
                currentNode = nextNode;
                moveState = 0;
                // Arrival runs the entry queued by opcode 400, then finishes a pending swap. The
                // new character appears at the node numbered like itself and walks to where the
                // old one stood, unless terrain of that node is nonzero.
                if (currentNode == targetNode) {
                    // A pendingScript of -1 is turned away by runScript's entry check, so the call
                    // needs no guard.
                    runScript(pendingScript);
                    pendingScript = -1;
                    characters[currentCharacter].setAnimation(currentCharacter * 3, characters[currentCharacter].x,
                            characters[currentCharacter].y);
                    if (pendingCharacter != currentCharacter && pendingCharacter >= 0) {
                        currentCharacter = pendingCharacter;
                        placeCharacter(currentCharacter, currentCharacter);
                        pendingCharacter = -1;
                        if (ScreenLayout.terrain[pendingNode] == 0) {
                            setTarget(pendingNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only records the node; updateMovement starts the walk on a later frame, after finishing any
     * segment already under way.
     */
    private static void setTarget(int node) {
        targetNode = node;
    }

    private void updateNpc() {
        // Positions are shifted to pixels before measuring; within 20 pixels of the active
        // character entry 120 runs, once every frame while close, and the walker does not move.
        if (DistanceUtil.approximateDistance(characterX[currentCharacter] - npcX >> 8, characterY[currentCharacter] - npcY >> 8) < 20) {
            runScript(120);
            return;
        }
        // Same segment scheme as updateMovement: a segment of distance d takes d frames, stepping
        // in 1/256 pixel.
        if (npcNode != npcTarget && npcSteps <= 0) {
            npcNextNode = nextStep(npcNode, npcTarget);
            npcStepX = (ScreenLayout.xCoords[npcNextNode] - ScreenLayout.xCoords[npcNode] << 8) / ScreenLayout.distances[npcNextNode][npcNode];
            npcStepY = (ScreenLayout.yCoords[npcNextNode] - ScreenLayout.yCoords[npcNode] << 8) / ScreenLayout.distances[npcNextNode][npcNode];
            npcSteps = ScreenLayout.distances[npcNextNode][npcNode];
            if (npcStepX > 0) {
                npcSprite = 5;
            } else {
                npcSprite = 4;
            }
        }
        if (npcSteps > 0) {
            npcX += npcStepX;
            npcY += npcStepY;
            npcSteps--;
            if (npcSteps <= 0) {
                npcNode = npcNextNode;
                // Snaps to the node's exact pixel on arrival so rounding in the step does not
                // build up over many segments.
                npcX = ScreenLayout.xCoords[npcNode] << 8;
                npcY = ScreenLayout.yCoords[npcNode] << 8;
                // Draws until the new target differs from the node just reached; Math.abs of the
                // remainder keeps it in 0..47.
                while (npcNode == npcTarget) {
                    npcTarget = Math.abs(random.nextInt() % 48);
                }
                return;
            }
        }
    }

    /**
     * Moves the blank one cell, 0 left, 1 up, 2 right and 3 or any other value down, by pulling in
     * the tile on that side; at the border nothing changes. With the blank at (2, 2), direction 0
     * moves the tile at (1, 2) into (2, 2) and the blank to (1, 2).
     */
    private void movePuzzle(byte direction) {
        switch (direction) {
            case 0:
                if (emptyX == 0) {
                    return;
                }
                puzzle[emptyX][emptyY] = puzzle[emptyX - 1][emptyY];
                emptyX--;
                puzzle[emptyX][emptyY] = 0;
                return;
            case 1:
                if (emptyY == 0) {
                    return;
                }
                puzzle[emptyX][emptyY] = puzzle[emptyX][emptyY - 1];
                emptyY--;
                puzzle[emptyX][emptyY] = 0;
                return;
            case 2:
                if (emptyX == 2) {
                    return;
                }
                puzzle[emptyX][emptyY] = puzzle[emptyX + 1][emptyY];
                emptyX++;
                puzzle[emptyX][emptyY] = 0;
                return;
            default:
                if (emptyY == 2) {
                    return;
                }
                puzzle[emptyX][emptyY] = puzzle[emptyX][emptyY + 1];
                emptyY++;
                puzzle[emptyX][emptyY] = 0;
                return;
        }
    }

    /**
     * Blits the back buffer, draws the layer of the current state, then the dialog on top when one
     * is open. The painting flag makes a nested call return and also makes run skip its updates
     * until drawing ends.
     */
    public final void paint(Graphics g) {
        if (backBuffer == null) {
            return;
        }
        if (painting) {
            return;
        }
        painting = true;
        graphics = g;
        graphics.drawImage(backBuffer, 0, 0, 0);
        switch (state) {
            case 1:
                paintTitle();
                break;
            case 2:
                paintScene();
                break;
            case 3:
                paintGame();
                break;
            case 7:
                paintLoading();
                break;
            case 8:
                paintMap();
                break;
            case 9:
                paintBoardGame();
                paintHud();
                break;
            case 10:
                paintPuzzle();
                paintHud();
                break;
            case 11:
                paintStackGame();
                paintHud();
                break;
            case 12:
                paintSplash();
                break;
            case 13:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                scene.paint(fullRedraw);
                break;
            case 14:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                scene.paint(fullRedraw);
                break;
            default:
                break;
        }
        if (messageIndex != -1) {
            paintMessage();
        }
        painting = false;
        // fullRedraw stays on for the first frames, so the scene gets painted fully before partial
        // repaints begin.
        if (fullRedraw && frameCount > 1L) {
            fullRedraw = false;
        }
    }

    /**
     * Black background with the scene drawn over it.
     */
    private static void paintSplash() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        scene.paint(fullRedraw);
    }

    /**
     * Draws the dice race: both tokens on the node given by position % 16, the player 5 pixels
     * up-left and the opponent 5 down-right so a shared square shows both, then portrait, lives,
     * level, prompts, a box around whoever's turn it is, and the die.
     */
    private static void paintBoardGame() {
        scene.paint(true);
        graphics.setClip(0, 0, 240, 320);
        portraits[currentCharacter].setPosition(ScreenLayout.xCoords[playerPos % 16] - 5, ScreenLayout.yCoords[playerPos % 16] - 5);
        portraits[currentCharacter].draw(graphics, characterImages);
        portraits[9].setPosition(ScreenLayout.xCoords[opponentPos % 16] + 5, ScreenLayout.yCoords[opponentPos % 16] + 5);
        portraits[9].draw(graphics, instance.images);
        portraits[currentCharacter].setPosition(62, 58);
        portraits[currentCharacter].draw(graphics, characterImages);
        font.drawText(graphics, 88, 88, "Lives " + opponentLives, 0);
        font.drawText(graphics, 88, 54, "Lives " + playerLives, 0);
        font.drawText(graphics, 120, 156, "Level " + level, Graphics.HCENTER);
        font.drawText(graphics, 120, 170, "Press 5 to play", Graphics.HCENTER);
        font.drawText(graphics, 120, 184, "Press 0 to exit", Graphics.HCENTER);
        // The box frames the opponent's row at y 77 when it is not the player's turn and the
        // player's row at y 46 otherwise.
        if (!playerTurn) {
            graphics.setColor(65535);
            graphics.drawRect(49, 77, 25, 26);
        } else {
            graphics.setColor(65535);
            graphics.drawRect(49, 46, 25, 26);
        }
        graphics.setColor(16711680);
        graphics.fillRoundRect(110, 120, 20, 20, 15, 15);
        graphics.setColor(16777215);
        // pips of the die face
        switch (dice / 3 + 1) {
            case 1:
                graphics.fillRect(118, 128, 4, 4);
                return;
            case 2:
                graphics.fillRect(112, 122, 4, 4);
                graphics.fillRect(124, 132, 4, 4);
                return;
            case 3:
                graphics.fillRect(112, 122, 4, 4);
                graphics.fillRect(118, 128, 4, 4);
                graphics.fillRect(124, 134, 4, 4);
                return;
            case 4:
                graphics.fillRect(112, 122, 4, 4);
                graphics.fillRect(124, 134, 4, 4);
                graphics.fillRect(112, 134, 4, 4);
                graphics.fillRect(124, 122, 4, 4);
                return;
            case 5:
                graphics.fillRect(112, 122, 4, 4);
                graphics.fillRect(124, 134, 4, 4);
                graphics.fillRect(112, 134, 4, 4);
                graphics.fillRect(124, 122, 4, 4);
                graphics.fillRect(118, 128, 4, 4);
                return;
            case 6:
                graphics.fillRect(112, 122, 4, 4);
                graphics.fillRect(124, 134, 4, 4);
                graphics.fillRect(112, 134, 4, 4);
                graphics.fillRect(124, 122, 4, 4);
                graphics.fillRect(112, 128, 4, 4);
                graphics.fillRect(124, 128, 4, 4);
                break;
            default:
                break;
        }
    }

    // Draws the characters in this scene ordered by their y position
    private static void paintCharacters() {
        // Sorts indices by y with six compare-and-swap steps, an odd-even transposition sort that
        // orders any four values, so characters lower on screen are drawn later and cover those
        // above. Characters in other scenes take part in the sort but are not drawn.
        int[] order = new int[4];
        int[] depth = new int[4];
        for (int index = 0; index < 4; index++) {
            order[index] = index;
            depth[index] = characterY[index];
        }
        if (depth[0] > depth[1]) {
            int swap = depth[0];
            depth[0] = depth[1];
            depth[1] = swap;
            int swapIndex = order[0];
            order[0] = order[1];
            order[1] = swapIndex;
        }
        if (depth[2] > depth[3]) {
            int swap = depth[2];
            depth[2] = depth[3];
            depth[3] = swap;
            int swapIndex = order[2];
            order[2] = order[3];
            order[3] = swapIndex;
        }
        if (depth[1] > depth[2]) {
            int swap = depth[1];
            depth[1] = depth[2];
            depth[2] = swap;
            int swapIndex = order[1];
            order[1] = order[2];
            order[2] = swapIndex;
        }
        if (depth[0] > depth[1]) {
            int swap = depth[0];
            depth[0] = depth[1];
            depth[1] = swap;
            int swapIndex = order[0];
            order[0] = order[1];
            order[1] = swapIndex;
        }
        if (depth[2] > depth[3]) {
            int swap = depth[2];
            depth[2] = depth[3];
            depth[3] = swap;
            int swapIndex = order[2];
            order[2] = order[3];
            order[3] = swapIndex;
        }
        if (depth[1] > depth[2]) {
            int swap = depth[1];
            depth[1] = depth[2];
            depth[2] = swap;
            int swapIndex = order[1];
            order[1] = order[2];
            order[2] = swapIndex;
        }
        for (int index = 0; index < 4; index++) {
            if (characterScenes[order[index]] == currentScene) {
                characters[order[index]].draw(graphics, characterImages);
            }
        }
    }

    private static void paintCursor() {
        // The cursor coordinates carry 4 fractional bits.
        cursor.setPosition(cursorX >> 4, cursorY >> 4);
        cursor.draw(graphics);
    }

    private static void paintMessage() {
        // Shows the title and wrapped body stored by queueMessage or updateMessage; the scroll
        // position is kept by the font.
        font.drawDialog(graphics, 6, 40, 228, 10, messageTitle, messageBody);
    }

    /**
     * Layer order: scene, the walker of scene 14, characters by depth, HUD, and the cursor only
     * while no dialog is open.
     */
    private void paintGame() {
        graphics.setClip(0, 0, 240, 320);
        scene.paint(fullRedraw);
        if (currentScene == 14) {
            paintNpc();
        }
        paintCharacters();
        paintHud();
        if (messageIndex == -1) {
            paintCursor();
        }
    }

    private static void paintNpc() {
        graphics.setClip(0, 0, 240, 320);
        // The walker's position carries 8 fractional bits; updateNpc picks sprite 4 or 5.
        scene.sprites[npcSprite].setPosition(npcX >> 8, npcY >> 8);
        scene.sprites[npcSprite].draw(graphics, instance.images);
    }

    /**
     * Every caller gets the bottom panel, overlay and hint; only states 3 and 8 go on to the item
     * icon, and only state 3 adds the side panels, the active portrait and the character menu.
     */
    private void paintHud() {
        graphics.setClip(0, 0, 240, 320);
        bottomPanel.draw(graphics, characterImages);
        paintOverlay(overlayFlags);
        if (hint != "") {
            font.drawLines(hint, 92, 244, graphics, BitmapFont.countLines(hint), Graphics.HCENTER);
        }
        if (state != 3 && state != 8) {
            return;
        }
        if (state == 3) {
            leftPanel.draw(graphics, characterImages);
            portraits[currentCharacter].setPosition(12, 12);
            portraits[currentCharacter].draw(graphics, characterImages);
            if (characterMenuOpen) {
                // Menu rows are 27 pixels apart starting at y 34; the selected row is filled red
                // behind its portrait.
                for (int index = 0; index < 4; index++) {
                    graphics.setColor(16711680);
                    if (index == menuSelection) {
                        graphics.fillRect(3, 34 + index * 27, 23, 27);
                    }
                    portraits[index].setPosition(11, 47 + index * 27);
                    portraits[index].draw(graphics, characterImages);
                }
            }
            rightPanel.draw(graphics, characterImages);
            font.drawText(graphics, 120, 306, "Press 0 to enter menu", Graphics.HCENTER);
        }
        if (currentItem != -1) {
            itemIcon.setPosition(201, 246);
            itemIcon.draw(graphics, images);
        }
    }

    private static void paintTitle() {
        graphics.setClip(0, 0, 240, 320);
        scene.paint(fullRedraw);
        // The prompt shows on 8 frames out of every 10, and only in scene 20.
        if (frameCount % 10L < 8L && currentScene == 20) {
            font.drawText(graphics, 120, 306, "Press 5 to continue", Graphics.HCENTER);
        }
    }

    private void paintMap() {
        scene.paint(fullRedraw);
        paintHud();
        paintCursor();
    }

    /**
     * Draws each column's blocks upward from y 211 in 27-pixel steps at x 21 + 84 * column; the
     * first five blocks of a column use sprite 56, those above use 55.
     */
    private static void paintStackGame() {
        scene.paint(true);
        graphics.setClip(0, 0, 240, 320);
        for (int column = 0; column < 3; column++) {
            for (int block = 0; block < stackHeights[column]; block++) {
                if (block < 5) {
                    dice = 56;
                } else {
                    dice = 55;
                }
                scene.sprites[dice].setPosition(column * 84 + 21, 211 - block * 27);
                scene.sprites[dice].draw(graphics, instance.images);
            }
        }
        // Time bar: 150 pixels at timer 1000, 75 at 500, growing upward from y 160.
        int barHeight = 150 * timer / 1000;
        graphics.setColor(3355443);
        graphics.fillRect(3, 10, 7, 150);
        graphics.setColor(65280);
        graphics.fillRect(3, 160 - barHeight, 5, barHeight);
    }

    private void paintScene() {
        scene.paint(fullRedraw);
        paintHud();
    }

    /**
     * Blanks the screen and fills the back buffer with its current colour while the handover
     * waits.
     */
    private static void paintLoading() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        bufferGraphics.fillRect(0, 0, 240, 320);
        font.drawText(graphics, 120, 160, "Please wait...", Graphics.HCENTER);
    }

    private static void paintOverlay(int flags) {
        // Bit 1 draws string 1 at (0, 230) with the platform font.
        if ((flags & 1) != 0) {
            drawString(graphics, getString(1), 0, 230, 0);
        }
    }

    public static boolean inRect(int px, int py, int x, int y, int width, int height) {
        // Both edges are inclusive, so a box of width 10 at x 0 covers px 0 through 10.
        if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
        }
        return false;
    }

    /**
     * Starts a dice race level with tokens on 0, three lives each, the player first and the die
     * still. timer becomes 36 plus a remainder in -17..17, so the opponent's first roll waits 19
     * to 53 frames. Levels 2 and 3 open with a message.
     */
    public static void resetBoardGame(boolean firstLevel) {
        if (firstLevel) {
            level = 1;
        }
        opponentPos = 0;
        playerPos = 0;
        opponentLives = 3;
        playerLives = 3;
        playerTurn = true;
        phase = 0;
        dice = 0;
        timer = (short) (random.nextInt() % 18);
        timer += 36;
        if (level == 2) {
            queueMessage(9, 278, 284);
        }
        if (level == 3) {
            queueMessage(9, 278, 285);
        }
        clearPressed();
    }

    /**
     * Three one-block columns and a clock of 1000 frames.
     */
    public static void resetStackGame() {
        stackHeights[0] = 1;
        stackHeights[1] = 1;
        stackHeights[2] = 1;
        timer = 1000;
    }

    /**
     * Returns the dice race to the spinning-die step.
     */
    public static void resetTurn() {
        phase = 0;
        dice = 0;
    }

    public final void run() {
        // A second call returns at once, so only one loop runs.
        if (started) {
            return;
        }
        started = true;
        init();
        while (state != 0) {
            Thread.yield();
            // While hidden or painting the loop only yields; frameCount does not advance.
            if (hidden || painting) {
                continue;
            }
            frameCount += 1L;
            updateKeys();
            if (frameCount >= 20000L) {
                frameCount = 0L;
            }
            long frameStart = System.currentTimeMillis();
            // The item icon is synced before the state update, so scripts that change vars[12]
            // show their effect on the next frame.
            updateItem();
            switch (state) {
                case 1:
                    updateTitle();
                    break;
                case 2:
                    updateScene();
                    break;
                case 3:
                    // The walking game, map and stack game pause while a dialog is open; the
                    // dialog itself is advanced after the switch.
                    if (messageIndex == -1) {
                        updateGame();
                    }
                    break;
                case 7:
                    // Handover: once nothing is loading and a state is queued, switch to it, force
                    // a full redraw and replace the scene when a different one was requested; a
                    // nextScene equal to the current scene stays set.
                    if (pendingLoad < 0 && nextState != -1) {
                        state = nextState;
                        nextState = -1;
                        fullRedraw = true;
                        if (nextScene != -1 && nextScene != currentScene) {
                            scene.release();
                            currentScene = nextScene;
                            nextScene = -1;
                            scene.load(currentScene);
                        }
                    }
                    break;
                case 8:
                    if (messageIndex == -1) {
                        updateMap();
                    }
                    break;
                case 9:
                    handleBoardGameInput();
                    break;
                case 10:
                    updatePuzzle();
                    break;
                case 11:
                    if (messageIndex == -1) {
                        updateStackGame();
                    }
                    break;
                case 12:
                    updateSplash();
                    break;
                case 13:
                    scene.update();
                    currentTime = System.currentTimeMillis();
                    // After 5 seconds of intro, scene 24 is shown in the splash state.
                    if (currentTime - startTime > 5000L) {
                        scene.load(24);
                        state = 12;
                    }
                    break;
                case 14:
                    scene.update();
                    break;
                default:
                    break;
            }
            if (messageIndex != -1) {
                updateMessage();
            }
            gcCounter++;
            if (gcCounter == 20) {
                System.gc();
                gcCounter = 0;
            }
            // serviceRepaints waits for paint to finish, so the frame time measured below includes
            // drawing.
            repaint();
            serviceRepaints();
            Thread.yield();
            int elapsed;
            // Sleeps until the frame has lasted 50 ms, so frame-counted timers, the cursor and
            // walking run at a handset's pace on a fast host too.
            if ((elapsed = (int) (System.currentTimeMillis() - frameStart)) < 50) {
                try {
                    Thread.sleep(50 - elapsed);
                } catch (Exception e) {}
            }
        }
        // Ends the application once something has set state to 0.
        CMIDlet.instance.destroyApp(true);
    }

    // Interprets the event script starting at the given entry
    public static void runScript(int entry) {
        // Entry 21 is redirected to entry 4.
        if (entry == 21) {
            entry = 4;
        }
        // Negative entries, such as the -1 used for none, run nothing.
        if (entry >= 0 && entry != 65535) {
            scriptPos = scriptEntries[entry];
            // The first opcode read is the entry's 10000 marker, which falls to the default case
            // and is stepped over.
            opcode = script[scriptPos];
            // Each case leaves scriptPos on its last operand; the step after the switch moves on
            // to the next opcode, and opcode 1 stops.
            while (opcode != 1) {
                switch (opcode) {
                    // 2 reads flag, value, count and skips count slots when the flag equals value.
                    // With 2, f, v, 1 followed by 1, an equal flag jumps over that 1 and goes on,
                    // while an unequal one stops there.
                    case 2:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        operandJump = script[++scriptPos];
                        if (vars[operandIndex] == operandValue) {
                            scriptPos += operandJump;
                        }
                        break;
                    // 3 jumps forward by its operand without a test.
                    case 3:
                        operandIndex = script[++scriptPos];
                        scriptPos += operandIndex;
                        break;
                    // 4 continues in another entry; scriptPos lands on its marker and the step
                    // after the switch moves past it.
                    case 4:
                        operandIndex = script[++scriptPos];
                        scriptPos = scriptEntries[operandIndex];
                        break;
                    // 5 stores a value into a flag, cut to a byte.
                    case 5:
                        operandIndex = script[++scriptPos];
                        vars[operandIndex] = (byte) script[++scriptPos];
                        break;
                    // 6 requests a scene for the next handover in state 7.
                    case 6:
                        nextScene = script[++scriptPos];
                        break;
                    // 10 is the inverse of 2: it skips count slots when the flag differs from
                    // value.
                    case 10:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        operandJump = script[++scriptPos];
                        if (vars[operandIndex] != operandValue) {
                            scriptPos += operandJump;
                        }
                        break;
                    // 11 skips like 2 when the flag equals value; otherwise one of texts 275, 276
                    // or 277, picked at random, is queued under title 274 and the script goes on.
                    case 11:
                        {
                            operandIndex = script[++scriptPos];
                            operandValue = script[++scriptPos];
                            operandJump = script[++scriptPos];
                            if (vars[operandIndex] == operandValue) {
                                scriptPos += operandJump;
                                break;
                            }
                            int choice;
                            int textId;
                            if ((choice = Math.abs(random.nextInt() % 3)) == 0) {
                                textId = 275;
                            } else if (choice == 1) {
                                textId = 276;
                            } else {
                                textId = 277;
                            }
                            queueMessage(0, 274, textId);
                            break;
                        }
                    // 12 skips when the flag differs, and then also queues one of texts 275..277
                    // under title 274 and drops pressed keys; an equal flag goes on silently.
                    case 12:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        operandJump = script[++scriptPos];
                        if (vars[operandIndex] != operandValue) {
                            scriptPos += operandJump;
                            int choice;
                            int textId;
                            if ((choice = Math.abs(random.nextInt() % 3)) == 0) {
                                textId = 275;
                            } else if (choice == 1) {
                                textId = 276;
                            } else {
                                textId = 277;
                            }
                            queueMessage(0, 274, textId);
                            clearPressed();
                        }
                        break;
                    // 13 adds one to a flag; 17 below adds a signed amount. Both wrap as bytes.
                    case 13:
                        operandIndex = script[++scriptPos];
                        vars[operandIndex]++;
                        break;
                    // 14 saves and 15 loads; their results are not checked.
                    case 14:
                        {
                            persist(true);
                            break;
                        }
                    case 15:
                        {
                            persist(false);
                            break;
                        }
                    // 16 resets all flags, which also rebuilds the entry table.
                    case 16:
                        resetVars();
                        break;
                    case 17:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        vars[operandIndex] += operandValue;
                        break;
                    // 200 passes its operand to the scene as sceneFlag; 201 reads one operand and
                    // discards it.
                    case 200:
                        operandIndex = script[++scriptPos];
                        scene.sceneFlag = operandIndex;
                        break;
                    case 201:
                        operandIndex = script[++scriptPos];
                        break;
                    // 202 sets state at once; 203 queues a state for the handover.
                    case 202:
                        operandIndex = script[++scriptPos];
                        state = operandIndex;
                        break;
                    case 203:
                        operandIndex = script[++scriptPos];
                        nextState = operandIndex;
                        break;
                    // 300 plays the effect when vars[1] is 1 and vibrates for 1000 ms when vars[2]
                    // is 1, then sets vars[300 + n] to 3 and makes n the held item in vars[12].
                    case 300:
                        if (vars[1] == 1) {
                            sound.playEffect();
                        }
                        if (vars[2] == 1) {
                            try {
                                Display.getDisplay(CMIDlet.instance).vibrate(1000);
                            } catch (Exception e) {}
                        }
                        operandIndex = script[++scriptPos];
                        vars[300 + operandIndex] = 3;
                        vars[12] = (byte) operandIndex;
                        break;
                    // 302 reads character, node, count and skips count slots when both the active
                    // character and its current node match, -1 matching any. Paired with 400 and
                    // 313 an entry can walk the character to that node and rerun itself on
                    // arrival, when the test then passes.
                    case 302:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        operandJump = script[++scriptPos];
                        if (currentCharacter != operandIndex && operandIndex != -1
                                || currentNode != operandValue && operandValue != -1) {
                            break;
                        }
                        scriptPos += operandJump;
                        break;
                    // 303 and 304: when another character than the named one is active, that
                    // character's own text is queued (the ids differ between the two opcodes) and
                    // the script goes on; when the named one, or with -1 any one, is active, count
                    // slots are skipped.
                    case 303:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        if (currentCharacter != operandIndex && operandIndex != -1) {
                            clearPressed();
                            switch (operandIndex) {
                                case 0:
                                    queueMessage(0, 273, 360);
                                    break;
                                case 1:
                                    queueMessage(0, 273, 358);
                                    break;
                                case 2:
                                    queueMessage(0, 273, 364);
                                    break;
                                case 3:
                                    queueMessage(0, 273, 362);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        scriptPos += operandValue;
                        break;
                    case 304:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        if (currentCharacter != operandIndex && operandIndex != -1) {
                            clearPressed();
                            switch (operandIndex) {
                                case 0:
                                    queueMessage(0, 273, 359);
                                    break;
                                case 1:
                                    queueMessage(0, 273, 357);
                                    break;
                                case 2:
                                    queueMessage(0, 273, 363);
                                    break;
                                case 3:
                                    queueMessage(0, 273, 361);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        scriptPos += operandValue;
                        break;
                    // 310 queues a dialog message from owner, title and body; owner -1 stands for
                    // the active character.
                    case 310:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        operandJump = script[++scriptPos];
                        if (operandIndex == -1) {
                            operandIndex = (short) currentCharacter;
                        }
                        queueMessage(operandIndex, operandValue, operandJump);
                        clearPressed();
                        break;
                    // 311 sets the active character's node, target and scene without walking;
                    // characterX and characterY are not changed here, and the new scene still
                    // needs a handover in state 7.
                    case 311:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        currentNode = targetNode = operandIndex;
                        moveState = 0;
                        characterScenes[currentCharacter] = operandValue;
                        break;
                    // 312 makes a character active and gives it a node and a scene, again leaving
                    // its pixel position alone.
                    case 312:
                        operandIndex = script[++scriptPos];
                        operandValue = script[++scriptPos];
                        operandJump = script[++scriptPos];
                        currentCharacter = operandIndex;
                        currentNode = targetNode = operandValue;
                        moveState = 0;
                        characterScenes[operandIndex] = operandJump;
                        break;
                    // 313 makes the active character walk to a node.
                    case 313:
                        operandIndex = script[++scriptPos];
                        setTarget(operandIndex);
                        break;
                    case 314:
                        sound.playSoundtrack();
                        break;
                    // 400 defers this entry: updateGame or updateMovement reruns it from its start
                    // when the character stands on targetNode. 401 cancels the deferral.
                    case 400:
                        pendingScript = entry;
                        break;
                    case 401:
                        pendingScript = -1;
                        break;
                    default:
                        break;
                }
                scriptPos++;
                opcode = script[scriptPos];
            }
            return;
        }
    }

    protected final void showNotify() {
        // Resumes the loop and forces a full repaint on return to the screen.
        hidden = false;
        fullRedraw = true;
    }

    private static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Needs the constructor to have set instance and loadStringTable to have filled the buffer.
     */
    public static String getString(int id) {
        return instance.lookupString(id);
    }

    private static void loadStringTable() {
        instance.loadStrings("strings.res");
    }

    private static void updateSplash() {
        scene.update();
    }

    /**
     * One frame of the dice race. In phase 0 the die counter spins by level per frame, faster on
     * higher levels, and on the opponent's turn timer counts down to an automatic roll. Phase 2
     * moves a token dice / 3 + 1 squares: dice 10 moves 4, so from square 46 the player passes 48
     * and wins the level. Phases 1 and 3 wait for the 5 key in handleBoardGameInput.
     */
    private static void updateBoardGame() {
        if (phase == 0) {
            dice += level;
            dice %= 18;
            if (!playerTurn) {
                timer--;
                if (timer <= 0) {
                    phase = 2;
                    timer = (short) (random.nextInt() % 18 + 36);
                }
            }
            return;
        }
        if (phase == 1) {
            return;
        }
        if (phase == 2) {
            if (playerTurn) {
                playerPos += dice / 3 + 1;
                // Passing square 48 raises the level; after level 3 entry 116 runs.
                if (playerPos > 48) {
                    level++;
                    if (level > 3) {
                        runScript(116);
                        return;
                    }
                    resetBoardGame(false);
                    return;
                }
                // Landing adds terrain - 1 lives: value 0 costs one, 1 is neutral, 2 gives one.
                playerLives += ScreenLayout.terrain[playerPos % 16] - 1;
                // Running out of lives runs entry 117.
                if (playerLives <= 0) {
                    runScript(117);
                    return;
                }
                phase = 3;
            } else {
                opponentPos += dice / 3 + 1;
                // The opponent passing 48 also raises the level; after level 3 entry 117 runs.
                if (opponentPos > 48) {
                    level++;
                    if (level > 3) {
                        runScript(117);
                        return;
                    }
                    resetBoardGame(false);
                    return;
                }
                opponentLives += ScreenLayout.terrain[opponentPos % 16] - 1;
                // The opponent running out of lives counts like the player finishing: next level,
                // or entry 116 after level 3.
                if (opponentLives <= 0) {
                    level++;
                    if (level > 3) {
                        runScript(116);
                        return;
                    }
                    resetBoardGame(false);
                    return;
                }
                phase = 3;
            }
            // The other side's turn starts in phase 3, waiting for 5.
            playerTurn = !playerTurn;
        }
    }

    /**
     * Moves the active character, then animates and places every character of the current scene
     * from its fixed-point position.
     */
    private void updateCharacters() {
        updateMovement();
        for (int index = 0; index < 4; index++) {
            if (characterScenes[index] == currentScene) {
                characters[index].advance(characterImages, false);
                characters[index].setPosition(characterX[index] >> 8, characterY[index] >> 8);
            }
        }
    }

    /**
     * Moves the cursor with the held directions, speeding up while held: the first frame moves
     * 8/16 pixel, the next 12/16, and so on. Then handles select in the top strip, over nodes and
     * over scene objects.
     */
    private void updateCursor() {
        if ((keysHeld & 0x20) != 0 && cursorY <= 3840) {
            cursorX += 8 + cursorAccel;
            cursorAccel += 4;
        }
        if ((keysHeld & 2) != 0 && cursorY > 4) {
            cursorY -= 8 + cursorAccel;
            cursorAccel += 4;
        }
        if ((keysHeld & 4) != 0 && cursorY >= 0) {
            cursorX -= 8 + cursorAccel;
            cursorAccel += 4;
        }
        if ((keysHeld & 0x40) != 0 && cursorY < 3840) {
            cursorY += 8 + cursorAccel;
            cursorAccel += 4;
        }
        // Clamps to 0..3840 on both axes, the 240-pixel square of the scene.
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorX > 3840) {
            cursorX = 3840;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorY > 3840) {
            cursorY = 3840;
        }
        // Select in the top 34 pixels: the left 34 pixels toggle the character menu while
        // targetNode equals currentNode; beyond x 204 the map opens through the loading state,
        // remembering the scene to return to. Scene 14 has no strip actions.
        if (currentScene != 14 && state == 3 && cursorY < 544
                && (keysPressed & 0x100) != 0) {
            if (cursorX < 544 && targetNode == currentNode) {
                characterMenuOpen = !characterMenuOpen;
                menuSelection = currentCharacter;
                return;
            }
            if (cursorX > 3264 && currentScene != 14) {
                returnState = 3;
                state = 8;
                vars[8] = 1;
                returnScene = currentScene;
                nextScene = 0;
                state = 7;
                nextState = 8;
                return;
            }
        }
        hint = "";
        int hoveredNode = -1;
        // Nodes from 4 up are walk targets; nodes 0..3 are the characters' home spots. The first
        // node whose square of side nodeSize, centred on it, holds the cursor wins.
        for (int node = 4; node < ScreenLayout.nodeCount; node++) {
            if (inRect(cursorX >> 4, cursorY >> 4, ScreenLayout.xCoords[node] - (ScreenLayout.nodeSize >> 1),
                    ScreenLayout.yCoords[node] - (ScreenLayout.nodeSize >> 1), ScreenLayout.nodeSize, ScreenLayout.nodeSize)) {
                hint = "5 to Move here.";
                hoveredNode = node;
                break;
            }
        }
        // During a pending swap no node or object click acts.
        if (pendingCharacter != -1) {
            return;
        }
        if ((keysPressed & 0x100) != 0 && hoveredNode >= 0) {
            setTarget(hoveredNode);
        }
        // Select over an object runs its first entry, and with an item held the 9 key runs its
        // second; a select over both a node and an object does both.
        hoveredObject = scene.findHit(cursorX >> 4, cursorY >> 4);
        if (hoveredObject != -1) {
            if ((keysPressed & 0x100) != 0 && scene.param1s[hoveredObject] >= 0) {
                runScript(scene.param1s[hoveredObject]);
            }
            if ((keysPressed & 0x1000) != 0) {
                if (currentItem == -1) {
                    return;
                }
                runScript(scene.param2s[hoveredObject]);
            }
        }
    }

    /**
     * Up and down scroll the text while held; select moves to the next message and, after the
     * last, closes the dialog and empties the queue.
     */
    private static void updateMessage() {
        if ((keysHeld & 2) != 0) {
            font.scrollUp();
        }
        if ((keysHeld & 0x40) != 0) {
            font.scrollDown();
        }
        if ((keysPressed & 0x100) != 0) {
            font.markLayoutDirty();
            clearPressed();
            messageIndex++;
            if (messageIndex >= messageCount) {
                messageIndex = -1;
                messageCount = 0;
                return;
            }
            messageTitle = getString(messageTitles[messageIndex]);
            messageBody = font.wrap(getString(messageBodies[messageIndex]), 209);
        }
    }

    private void updateGame() {
        // Runs a deferred entry once the character stands on its target.
        if (pendingScript != -1 && currentNode == targetNode) {
            runScript(pendingScript);
            pendingScript = -1;
        }
        // Character menu: up and down move the selection, wrapping through + 4 and % 4 so -1
        // becomes 3 and 4 becomes 0; its hint is string 375 + selection.
        if (characterMenuOpen) {
            if ((keysPressed & 2) != 0) {
                menuSelection--;
            }
            if ((keysPressed & 0x40) != 0) {
                menuSelection++;
            }
            menuSelection = (menuSelection + 4) % 4;
            hint = getString(375 + menuSelection);
            if ((keysPressed & 0x100) != 0) {
                hint = "";
                // A character in another scene: both characters go to their home nodes and the
                // game hands over to the chosen one's scene.
                if (characterScenes[menuSelection] != characterScenes[currentCharacter]) {
                    placeCharacter(currentCharacter, currentCharacter);
                    currentCharacter = menuSelection;
                    placeCharacter(currentCharacter, currentCharacter);
                    nextScene = characterScenes[menuSelection];
                    state = 7;
                    nextState = 3;
                    if (vars[299] == 1) {
                        vars[62] = 0;
                        vars[61] = 0;
                    }
                } else {
                    if (currentCharacter == menuSelection) {
                        characterMenuOpen = false;
                        return;
                    }
                    // Same scene: if the active character is away from its home node it walks
                    // there first and updateMovement completes the swap; otherwise the swap
                    // happens at once.
                    if (currentNode != currentCharacter) {
                        pendingCharacter = menuSelection;
                        pendingNode = currentNode;
                        setTarget(currentCharacter);
                    } else {
                        currentCharacter = menuSelection;
                        placeCharacter(currentCharacter, currentCharacter);
                        pendingCharacter = -1;
                    }
                }
                characterMenuOpen = false;
            }
        } else if (messageIndex == -1) {
            updateCursor();
        }
        updateCharacters();
        if (currentScene == 14) {
            updateNpc();
        }
        // The 3 key opens the map the same way as a click on the top-right corner.
        if ((keysPressed & 0x400) != 0 && state == 3 && currentScene != 14 && pendingCharacter == -1) {
            returnState = 3;
            state = 8;
            vars[8] = 1;
            returnScene = currentScene;
            nextScene = 0;
            state = 7;
            nextState = 8;
        }
        // The 1 key toggles the menu while the character stands still.
        if ((keysPressed & 0x200) != 0 && currentScene != 14 && targetNode == currentNode) {
            characterMenuOpen = !characterMenuOpen;
            menuSelection = currentCharacter;
        }
        // The 0 key saves when the scene is 4..17, holding the loop for two seconds in total, then
        // goes to scene 1 in state 2 and records every character in the scene just left; the save
        // has already copied their earlier scenes.
        if ((keysPressed & 0x2000) != 0) {
            try {
                System.gc();
                Thread.sleep(500L);
                if (currentScene >= 4 && currentScene <= 17) {
                    persist(true);
                }
                Thread.sleep(1500L);
            } catch (Exception e) {}
            nextState = 2;
            state = 7;
            nextScene = 1;
            for (int index = 0; index < 4; index++) {
                characterScenes[index] = currentScene;
            }
            return;
        }
    }

    /**
     * Select starts the game: queues scene 1 with state 2, stops the soundtrack and sets every
     * character's scene to the title scene.
     */
    private static void updateTitle() {
        if ((keysPressed & 0x100) != 0) {
            nextState = 2;
            state = 7;
            nextScene = 1;
            SoundManager.stopSoundtrack();
            for (int index = 0; index < 4; index++) {
                characterScenes[index] = currentScene;
            }
            return;
        }
    }

    /**
     * Bit 8 (code -6) or bit 1024 (digit 3) leaves the map for returnState and returnScene through
     * the loading state once both are known. The cursor is updated afterwards either way while no
     * dialog is open.
     */
    private void updateMap() {
        if ((keysPressed & 8) == 0 && (keysPressed & 0x400) == 0 || returnState == -1 || returnScene == -1 || state != 8) {
            if ((keysPressed & 8) != 0 && returnState != -1 && returnScene != -1) {
                nextState = returnState;
                state = 7;
                nextScene = returnScene;
            }
        } else {
            nextState = returnState;
            state = 7;
            nextScene = returnScene;
        }
        if (messageIndex == -1) {
            updateCursor();
        }
    }

    /**
     * Edge detection: with keysHeld 0x100 and keysDown 0x102, keysPressed becomes 0x2. While
     * inputDelay runs keysHeld is frozen, so a key held through the delay counts as pressed when
     * it ends.
     */
    private static void updateKeys() {
        if (inputDelay > 0) {
            clearPressed();
            inputDelay--;
            return;
        }
        keysPressed = ~keysHeld & keysDown;
        keysHeld = keysDown;
    }

    /**
     * Left, select and right, or digits 4, 5 and 6, take a block off the left, middle and right
     * column, keeping at least one.
     */
    private static void updateStackGame() {
        if ((keysPressed & 4) != 0 && stackHeights[0] > 1) {
            stackHeights[0]--;
        }
        if ((keysPressed & 0x100) != 0 && stackHeights[1] > 1) {
            stackHeights[1]--;
        }
        if ((keysPressed & 0x20) != 0 && stackHeights[2] > 1) {
            stackHeights[2]--;
        }
        timer--;
        // Every fifth frame a random column grows by 0, 1 or 2 blocks, since nextInt() % 2 is -1,
        // 0 or 1.
        if (timer % 5 == 0) {
            int column = Math.abs(random.nextInt()) % 3;
            stackHeights[column] += random.nextInt() % 2 + 1;
            if (stackHeights[column] > 8) {
                stackHeights[column] = 8;
                runScript(119);
                return;
            }
        }
        // Time out runs entry 137 or 138 when item 22 or 23 is held, otherwise entry 118.
        if (timer <= 0) {
            if (vars[12] == 22) {
                runScript(137);
                return;
            }
            if (vars[12] == 23) {
                runScript(138);
                return;
            }
            runScript(118);
            return;
        }
    }

    private static void updateScene() {
        scene.update();
    }

    /**
     * Ignored while a dialog is open. Key 0 runs entry 117 and the frame goes on. On the player's
     * turn 5 steps phase 0 to 1 (stop the die), 1 to 2 (move, done in the same frame) and 3 back
     * to 0; on the opponent's turn 5 only ends phase 3.
     */
    private static void handleBoardGameInput() {
        if (messageIndex != -1) {
            return;
        }
        if ((keysPressed & 0x2000) != 0) {
            runScript(117);
        }
        if ((keysPressed & 0x100) != 0) {
            if (playerTurn) {
                phase++;
                if (phase > 3) {
                    phase = 0;
                    dice = 0;
                }
            } else if (phase == 3) {
                phase = 0;
                dice = 0;
            }
        }
        updateBoardGame();
    }

    /**
     * Phase 0 lays tiles 1..8 in order, tile t at column t % 3 and row t / 3, with the blank
     * bottom right, and sets 90 shuffle moves. Phase 1 makes one random move per frame; each is a
     * real slide, so the result stays solvable. Phase 2 takes the player's moves and checks for
     * the solved order.
     */
    private void updatePuzzle() {
        if (phase == 0) {
            timer = 90;
            phase = 1;
            for (int tile = 0; tile < 8; tile++) {
                puzzle[tile % 3][tile / 3] = (short) (tile + 1);
            }
            puzzle[2][2] = 0;
            emptyY = 2;
            emptyX = 2;
            return;
        }
        if (phase == 1) {
            // shuffle with random moves that stay on the board
            if (timer > 0) {
                byte direction = (byte) dice;
                // Draws until a direction differs from the last one kept in dice and stays on the
                // board; an off-board pick is set back to the last direction so the loop draws
                // again.
                while (direction == dice) {
                    direction = (byte) (Math.abs(random.nextInt()) % 4);
                    if (emptyX == 0 && direction == 0 || emptyX == 2 && direction == 2 || emptyY == 0 && direction == 1
                            || emptyY == 2 && direction == 3) {
                        direction = (byte) dice;
                    }
                }
                movePuzzle(direction);
                dice = direction;
                timer--;
                return;
            }
            phase = 2;
            return;
        }
        if (phase == 2) {
            // Keys move tiles, so each moves the blank the opposite way: left moves the blank
            // right, which slides the tile on its right leftward.
            if ((keysPressed & 4) != 0) {
                movePuzzle((byte) 2);
            }
            if ((keysPressed & 0x20) != 0) {
                movePuzzle((byte) 0);
            }
            if ((keysPressed & 2) != 0) {
                movePuzzle((byte) 3);
            }
            if ((keysPressed & 0x40) != 0) {
                movePuzzle((byte) 1);
            }
            // Key 0 runs entry 122.
            if ((keysPressed & 0x2000) != 0) {
                runScript(122);
            }
            // Solved when tiles 1..8 are back in place, which leaves the blank in the last cell.
            int solved = 1;
            for (int tile = 0; tile < 8; tile++) {
                if (puzzle[tile % 3][tile / 3] != tile + 1) {
                    solved = 0;
                }
            }
            if (solved != 0) {
                runScript(121);
                return;
            }
            return;
        }
    }

    /**
     * Copies the held item from vars[12] every frame; ids 0..25 also switch the HUD icon, while -1
     * leaves it and paintHud hides it.
     */
    private void updateItem() {
        currentItem = vars[12];
        if (currentItem >= 0 && currentItem <= 25) {
            itemIcon.setAnimation(itemAnimations[currentItem], 201, 246);
        }
    }
}
