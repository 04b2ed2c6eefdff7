package zalviria;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Runs the real game in MicroEmulator's headless mode, in this JVM, and drives it through the
 * canvas's key handlers. Between steps the game is held still through its hidden flag, as while
 * the canvas is not shown, so that tests read a settled state. Each test class runs in a JVM of
 * its own, since the game keeps its state in statics.
 */
public abstract class GameDriver {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6;

    /** Starts the MIDlet and waits until the canvas shows its first screen, the logo. */
    static void start() {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader",
                "system", "zalviria.CMIDlet"});
        waitFor("the logo", () -> MoominAdventure.instance != null && MoominAdventure.state == 13);
    }

    /** From the start through the logo, the sound question (yes) and the title to the main menu. */
    static void toMenu() {
        start();
        waitFor("the sound question", () -> MoominAdventure.state == 12);
        press(FIRE);
        waitFor("the title", () -> MoominAdventure.state == 1);
        press(FIRE);
        waitFor("the main menu", () -> MoominAdventure.state == 2 && MoominAdventure.currentScene == 1);
    }

    /** A new game from the main menu, with its opening messages read. */
    static void newGame() {
        toMenu();
        press(FIRE);
        waitFor("scene 4", () -> MoominAdventure.state == 3 && MoominAdventure.currentScene == 4);
        readMessages();
    }

    /** Takes the current character through the loading state to a node of a scene, as a door does. */
    static void enter(int scene, int node) {
        MoominAdventure.currentNode = MoominAdventure.targetNode = node;
        MoominAdventure.characterScenes[MoominAdventure.currentCharacter] = scene;
        MoominAdventure.nextScene = scene;
        MoominAdventure.nextState = 3;
        MoominAdventure.state = 7;
        settle();
    }

    interface Condition {
        boolean holds();
    }

    /** Lets the game run until the condition holds, then holds it still. */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            MoominAdventure.hidden = false;
            while (!condition.holds()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                sleep(1);
            }
            hold();
        } while (!condition.holds());
    }

    private static void hold() {
        MoominAdventure.hidden = true;
        // lets the frame under way finish, and a new scene be painted (paint sets the flags that
        // vars drive)
        sleep(15);
        for (int i = 0; i < 100 && MoominAdventure.fullRedraw; i++) sleep(5);
    }

    /** Lets the game run at least n frames, then holds it still. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long before = MoominAdventure.frameCount;
            waitFor("a frame", () -> MoominAdventure.frameCount != before);
        }
    }

    /** Waits until no scene is loading and the character stands, or a message shows. */
    static void settle() {
        waitFor("the game to settle", () -> MoominAdventure.state != 7 && (MoominAdventure.state != 3
                || MoominAdventure.messageIndex != -1 || MoominAdventure.currentNode == MoominAdventure.targetNode
                && MoominAdventure.moveState == 0));
    }

    /** Presses and releases a key, one frame each. */
    static void press(int keyCode) {
        MoominAdventure.instance.keyPressed(keyCode);
        frames(1);
        MoominAdventure.instance.keyReleased(keyCode);
        frames(1);
    }

    static void pressAll(int... keyCodes) {
        for (int keyCode : keyCodes) press(keyCode);
    }

    /** Closes every message that shows. */
    static void readMessages() {
        while (MoominAdventure.messageIndex != -1) press(FIRE);
        settle();
    }

    /** The first element of the scene that can be selected now and is named so. */
    static int element(String name) {
        ScreenLayout scene = MoominAdventure.scene;
        for (int i = 0; i < scene.count; i++)
            if ((scene.flags[i] & 2) != 0 && name.equals(MoominAdventure.getString(scene.textIds[i]))) return i;
        throw new AssertionError("no " + name + " in scene " + MoominAdventure.currentScene);
    }

    static void pointAt(int x, int y) {
        MoominAdventure.cursorX = x << 4;
        MoominAdventure.cursorY = y << 4;
    }

    /** Points at the named thing and presses a key on it: fire to use it, 9 to use the held item. */
    static void use(String name, int keyCode) {
        int i = element(name);
        pointAt(MoominAdventure.scene.xPos[i] + 3, MoominAdventure.scene.yPos[i] + 3);
        press(keyCode);
        settle();
    }

    /** Opens the map with key 3, chooses item n and goes back with the left soft key. */
    static void holdItem(int item) {
        openMap();
        ScreenLayout map = MoominAdventure.scene;
        for (int i = 0; i < map.count; i++)
            if (map.varIndices[i] == 300 + item) pointAt(map.xPos[i] + 3, map.yPos[i] + 3);
        press(FIRE);
        readMessages();
        press(SOFT_LEFT);
        waitFor("the way back", () -> MoominAdventure.state == 3);
    }

    static void openMap() {
        press('3');
        waitFor("the map", () -> MoominAdventure.state == 8);
    }

    /** Switches to character c through the character menu (key 1). */
    static void switchTo(int c) {
        press('1');
        while (MoominAdventure.menuSelection != c) press(DOWN);
        press(FIRE);
        settle();
    }

    /** Calls one of the game's own private methods by name; a static one ignores the instance. */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : MoominAdventure.class.getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(MoominAdventure.instance, args);
            }
        throw new NoSuchMethodException(name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
