/*
 * Checks the record store on a started app: pack 0 is writable, with records sized by allocate
 * that persist across opens, while pack 1 holds the asset archive and refuses writes.
 */
package ralrarex.android.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.TestApp;
import ralrarex.android.util.ResourceArchive;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    @Test
    public void saveRecordsRoundTripAndAllocateKeepsWhatIsThere() throws Exception {
        TestApp.start();
        // Nothing has been written to pack 0 record 1 yet, so read returns null rather than empty
        // bytes.
        assertNull(RecordStore.read(0, 1));
        RecordStore store = RecordStore.open(0);
        store.allocate(16);
        store.allocate(8);
        assertEquals(2, store.count());
        // Two allocations make records 0 and 1 of sizes 16 and 8.
        assertEquals(8, store.sizeOf(1));
        RecordStore.write(0, 1, new byte[] { 1, 2, 3 });
        // Reopening with the same allocations must keep the three written bytes of record 1, so
        // size is 16 + 3 = 19, not 16 + 8.
        RecordStore again = RecordStore.open(0);
        again.allocate(16);
        again.allocate(8);
        assertArrayEquals(new byte[] { 1, 2, 3 }, RecordStore.read(0, 1));
        assertEquals(16 + 3, again.size());
    }

    @Test
    public void packOneIsTheAssetArchiveAndReadOnly() throws Exception {
        TestApp.start();
        assertTrue(new ResourceArchive(RecordStore.read(1, 0)).exists("scr.inf"));
        // Index 99 lies past pack 1's entries and reads as null.
        assertNull(RecordStore.read(1, 99));
        try {
            RecordStore.write(1, 0, new byte[1]);
            fail();
        } catch (IOException expected) {
        }
    }
}
