/*
 * Checks that GameManager's save, progress and runtime records reload as they were written. Each
 * record is filled, then written with save, restore(false) and saveProgressData. The static fields
 * are then nulled, so isLoaded and restore(true) must read everything back from record store 0.
 * Finally the raw runtime bytes are read through the RECORD_ templates, the same way SaveForm
 * reads them.
 */
package app.game2;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.asset.RecordStore;
import ralrarex.android.ui.TestApp;
import ralrarex.android.util.ArrayRecord;

/** The save records on record store 0 come back from the store as they were saved. */
@RunWith(RobolectricTestRunner.class)
public class SaveRecordsTest {
    @Before
    public void setUp() {
        TestApp.start();
        // With all three records nulled, isLoaded has to go to the store rather than use memory.
        GameManager.saveData = GameManager.progressData = GameManager.runtimeData = null;
    }

    @Test
    public void aNewSaveIsZeroedAndASavedOneReloads() throws Exception {
        assertFalse(GameManager.isLoaded());
        GameManager.initSaveData();
        assertEquals(0, GameManager.saveData.values[5]);

        // Written through values and settings but read back through ints and values, so the test
        // expects those arrays to share indices 5 and 3.
        GameManager.saveData.values[5] = 7;
        GameManager.saveData.settings[3] = 4;
        GameManager.recordCoins(123456789012L);
        GameManager.logError("ERR", false, null);
        GameManager.progressData.values[1] = 1;
        GameManager.runtimeData = new GameManager.SaveRecord();
        GameManager.runtimeData.counters[17] = 3661;
        GameManager.runtimeData.longs[0] = 500L;
        GameManager.runtimeData.texts[0] = "1号店";
        GameManager.save();
        GameManager.restore(false);
        GameManager.saveProgressData();

        // Nulled again, so every following assertion reflects what was stored.
        GameManager.saveData = GameManager.progressData = GameManager.runtimeData = null;
        assertTrue(GameManager.isLoaded());
        assertEquals(7, GameManager.saveData.ints[5]);
        assertEquals(4, GameManager.saveData.values[3]);
        assertEquals(123456789012L, GameManager.getRecordCoins());
        assertEquals("ERR\n", GameManager.saveData.texts[10]);
        assertEquals(1, GameManager.progressData.values[1]);
        GameManager.restore(true);
        assertEquals(3661, GameManager.runtimeData.values[17]);
        assertEquals("1号店", GameManager.runtimeData.strings[0]);

        // SaveForm reads the same game record through the RECORD_ templates.
        ArrayRecord slot = new ArrayRecord(GameManager.RECORD_INTS, GameManager.RECORD_LONGS, GameManager.RECORD_STRINGS,
                GameManager.RECORD_BYTES, GameManager.RECORD_CHILDREN);
        // slotRecord(10) gives the key of the runtime record on store 0; its bytes are decoded
        // into a fresh ArrayRecord.
        slot.readFromBytes(RecordStore.read(0, GameManager.slotRecord(10)));
        // readSaveTime reads counter 17 back, giving 3661 as written.
        assertEquals(3661, GameManager.readSaveTime(slot));
        assertEquals(500L, slot.longs[0]);
    }
}
