/*
 * Runs the interpreter on entries built by the test. install joins the rows of ENTRIES into one
 * script, framing each row as 10000, its words, then 1. It records where each row starts in
 * scriptEntries and closes the array with one more 10000. Each test calls runScript with an entry
 * index and asserts the vars and game fields the opcodes touched. Vars 160 to 169 are flags that
 * an entry sets with opcode 5 only when no skip or stop came first, and clear zeroes them before
 * every test.
 */
package zalviria;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's opcodes, on a script of the test's own while the game is held. */
public class ScriptTest extends GameDriver {
    /**
     * Row e becomes entry e. Entry 0 traces as 5 setting var 160 to 7, 13 raising it to 8 and 17
     * adding 3, for 11. Entry 2 sets var 164 to 127 and raises it, which the byte-wide vars wrap
     * to -128.
     */
    static final short[][] ENTRIES = {
        {5, 160, 7, 13, 160, 17, 160, 3},
        {2, 160, 11, 3, 5, 161, 1, 10, 160, 11, 3, 5, 162, 1, 3, 3, 5, 163, 1, 4, 2},
        {5, 164, 127, 13, 164},
        {202, 7, 203, 3, 6, 9, 311, 12, 9},
        {312, 2, 5, 11, 313, 8, 400},
        {401},
        {302, 1, 5, 3, 5, 165, 1},
        {303, 2, 1, 1, 5, 166, 1},
        {310, -1, 273, 360},
        {11, 12, 4, 1, 1, 5, 167, 1},
        {12, 12, 4, 1, 5, 168, 1},
        {300, 9},
        {16},
    };

    @BeforeClass
    public static void install() {
        start();
        // Each row takes its words plus two slots, a leading 10000 and a closing 1, and one last
        // slot holds the final 10000; row 0's eight words fill ten slots.
        int size = 0;
        for (short[] entry : ENTRIES) size += entry.length + 2;
        short[] script = new short[size + 1];
        int at = 0;
        for (int e = 0; e < ENTRIES.length; e++) {
            // The recorded offset is that of the entry's 10000 word, so entry 0 starts at 0 and
            // entry 1 at 10.
            MoominAdventure.scriptEntries[e] = (short) at;
            script[at++] = 10000;
            for (short word : ENTRIES[e]) script[at++] = word;
            script[at++] = 1;
        }
        script[at] = 10000;
        MoominAdventure.script = script;
        MoominAdventure.vars[1] = MoominAdventure.vars[2] = 0;
    }

    @Before
    public void clear() {
        // Zeroing the flag vars keeps one test's results out of the next, whatever order JUnit
        // runs them in.
        for (int v = 160; v < 170; v++) MoominAdventure.vars[v] = 0;
    }

    @Test
    public void varsConditionsSkipsAndGotos() {
        MoominAdventure.runScript(0);
        assertEquals("set, increment, add", 11, MoominAdventure.vars[160]);
        // Entry 1 runs with var 160 at 11. 2 160 11 3 matches and skips the three words 5 161 1.
        // 10 160 11 3 matches and goes on, so 5 162 1 runs. 3 3 skips 5 163 1, and 4 2 then
        // carries on with entry 2.
        MoominAdventure.runScript(1);
        assertEquals("2 skips on a match", 0, MoominAdventure.vars[161]);
        assertEquals("10 goes on on a match", 1, MoominAdventure.vars[162]);
        assertEquals("3 skips", 0, MoominAdventure.vars[163]);
        assertEquals("4 goes to entry 2; vars are bytes", -128, MoominAdventure.vars[164]);
    }

    @Test
    public void statesScenesNodesAndPendingEntries() {
        // Entry 3 runs for character 0, so the scene it records lands in characterScenes[0].
        MoominAdventure.currentCharacter = 0;
        MoominAdventure.runScript(3);
        assertEquals(7, MoominAdventure.state);
        assertEquals(3, MoominAdventure.nextState);
        assertEquals(9, MoominAdventure.nextScene);
        assertEquals(12, MoominAdventure.currentNode);
        assertEquals(9, MoominAdventure.characterScenes[0]);
        // In entry 4, 312 2 5 11 makes character 2 current at node 5 with scene 11, 313 8 sets the
        // walk target, and 400 queues entry 4 itself as pending.
        MoominAdventure.runScript(4);
        assertEquals(2, MoominAdventure.currentCharacter);
        assertEquals(5, MoominAdventure.currentNode);
        assertEquals(11, MoominAdventure.characterScenes[2]);
        assertEquals("313 walks", 8, MoominAdventure.targetNode);
        assertEquals("400 queues the entry", 4, MoominAdventure.pendingScript);
        // Entry 5, a lone 401, clears the pending entry back to -1.
        MoominAdventure.runScript(5);
        assertEquals(-1, MoominAdventure.pendingScript);
        // A negative entry index changes nothing, so the node set by entry 4 remains.
        MoominAdventure.runScript(-1);
        assertEquals(5, MoominAdventure.currentNode);
    }

    @Test
    public void characterChecksMessagesAndItems() {
        // An empty queue makes the message indexes asserted below count from 0.
        MoominAdventure.messageCount = 0;
        MoominAdventure.messageIndex = -1;
        MoominAdventure.currentCharacter = 1;
        MoominAdventure.currentNode = 5;
        // 302 1 5 3 compares the character and node with 1 and 5 and, on a match, skips the 5 165
        // 1 after it; moving to node 6 lets that run.
        MoominAdventure.runScript(6);
        assertEquals("302 skips when character and node match", 0, MoominAdventure.vars[165]);
        MoominAdventure.currentNode = 6;
        MoominAdventure.runScript(6);
        assertEquals(1, MoominAdventure.vars[165]);
        // 303 2 names character 2 while 1 is current, so the entry ends there without setting var
        // 166 and queues a message with body 364 as the first.
        MoominAdventure.runScript(7);
        assertEquals("303 stops another character", 0, MoominAdventure.vars[166]);
        assertEquals(364, MoominAdventure.messageBodies[0]);
        // 310 -1 273 360 queues the second message, with title 273 and body 360; its owner -1 is
        // stored as the current character, 1.
        MoominAdventure.runScript(8);
        assertEquals("owner -1 is the current character", 1, MoominAdventure.messageOwners[1]);
        // With var 12 at 3, entry 9 leaves var 167 at 0 and the third message queued carries title
        // 274.
        MoominAdventure.vars[12] = 3;
        MoominAdventure.runScript(9);
        assertEquals(0, MoominAdventure.vars[167]);
        assertEquals("a stock message", 274, MoominAdventure.messageTitles[2]);
        MoominAdventure.runScript(10);
        assertEquals("12 skips on a mismatch", 0, MoominAdventure.vars[168]);
        assertEquals(4, MoominAdventure.messageCount);
        // 300 9 takes item 9: var 300 + 9 becomes 3 and var 12 holds 9.
        MoominAdventure.runScript(11);
        assertEquals(3, MoominAdventure.vars[309]);
        assertEquals(9, MoominAdventure.vars[12]);
        // Twenty more messages would overflow the queue, and the count stops at ten.
        for (int i = 0; i < 20; i++) MoominAdventure.queueMessage(0, 1, 2);
        assertEquals("the queue holds ten", 10, MoominAdventure.messageCount);
    }

    @Test
    public void resetKeepsTheSettingsAndEntry21RunsEntry4() {
        // Entry 12 is the lone opcode 16. Vars 1 and 201 are set so it can be seen keeping them,
        // and var 77 is set away from its start value so its reset shows.
        MoominAdventure.vars[1] = 1;
        MoominAdventure.vars[201] = 1;
        MoominAdventure.vars[77] = 9;
        MoominAdventure.runScript(12);
        assertEquals(1, MoominAdventure.vars[1]);
        assertEquals(1, MoominAdventure.vars[201]);
        assertEquals("77 starts at 1", 1, MoominAdventure.vars[77]);
        assertEquals("the entries are found again", 0, MoominAdventure.scriptEntries[0]);
        assertEquals(-1, MoominAdventure.vars[12]);
        MoominAdventure.vars[1] = 0;
        // Index 21 is read as entry 4, whose closing 400 queues 4.
        MoominAdventure.runScript(21);
        assertEquals(4, MoominAdventure.pendingScript);
    }
}
