/*
 * Calls the private persist method by reflection, true to save and false to load, against the
 * in-memory record store the emulator starts with. Known vars, character and scenes are saved
 * twice and the single record is read byte by byte. The record is then loaded back and finally cut
 * to 99 bytes.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The save record's layout, its overwrite and a record too short to load. */
public class PersistTest extends GameDriver {
    @Test
    public void theRecordHoldsVarsCharacterAndScenesAndIsOverwritten() throws Exception {
        start();
        // Each var holds i * 7 as a byte, so var 5 holds 35.
        for (int i = 0; i < 400; i++) MoominAdventure.vars[i] = (byte) (i * 7);
        MoominAdventure.currentCharacter = 2;
        MoominAdventure.characterScenes = new int[] {4, 9, 13, 16};
        assertTrue(persist(true));
        assertTrue(persist(true));
        RecordStore store = RecordStore.openRecordStore("MoominAdventures_S60", false);
        assertEquals(1, store.getNumRecords());
        int id = store.enumerateRecords(null, null, false).nextRecordId();
        byte[] data = store.getRecord(id);
        assertEquals(410, data.length);
        // Bytes 0 to 399 are the vars. Byte 401 holds character 2 and bytes 402 to 405 hold the
        // four scenes, one each, so byte 403 is 9 and byte 405 is 16.
        assertEquals((byte) (399 * 7), data[399]);
        assertEquals(0, data[400]);
        assertEquals(2, data[401]);
        assertEquals(9, data[403]);
        assertEquals(16, data[405]);
        assertEquals(0, data[406]);
        MoominAdventure.vars[5] = 0;
        MoominAdventure.currentCharacter = 0;
        MoominAdventure.characterScenes = new int[4];
        assertTrue(persist(false));
        assertEquals(35, MoominAdventure.vars[5]);
        assertEquals(2, MoominAdventure.currentCharacter);
        assertEquals(13, MoominAdventure.nextScene);
        // Loading sets nextScene to the saved character's scene, 13 for character 2, and
        // currentScene to -1.
        assertEquals(-1, MoominAdventure.currentScene);
        store = RecordStore.openRecordStore("MoominAdventures_S60", false);
        // Replaces the record with 99 zero bytes, one short of the 100 that a load needs.
        store.setRecord(id, new byte[99], 0, 99);
        store.closeRecordStore();
        assertFalse("under 100 bytes is no save", persist(false));
    }

    static boolean persist(boolean save) throws Exception {
        return (Boolean) call("persist", save);
    }
}
