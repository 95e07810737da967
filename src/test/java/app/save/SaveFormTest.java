/*
 * Runs the Main activity under Robolectric with a GameServer started for each test, and drives
 * SaveForm with key events to send save slots and receive them back by code. start writes two save
 * records and their summaries into system data, saves it, clears the in-memory saveData and brings
 * the activity up until the title scene is active; end terminates the activity, waits for its
 * scenes to close and stops the server. await pumps the main looper until a condition holds or
 * time runs out, and also serves as a pumped delay. Native AlertDialogs are read through
 * ShadowAlertDialog, in-game dialogs through the session's top scene.
 */
package app.save;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.Singletons;
import app.game2.GameManager;
import net.pelratra.android.noodle_ja.Main;
import ralrarex.android.asset.RecordStore;
import server.GameServer;

/** SaveForm from the title (support data send and receive) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaveFormTest {
    private ActivityController<Main> controller;
    private GameServer server;
    /**
     * The bytes of the two saved records, kept to compare against what is received.
     */
    private final byte[][] slots = new byte[2][];

    /**
     * Slot s goes to record 1 + s, and its summary to ints[6 + s], strings[2 + s] and strings[4 +
     * s]; for example, slot 1 uses record 2, ints[7], strings[3] and strings[5].
     */
    private static byte[] save(int slot, String name, long money, int seconds) throws Exception {
        GameManager.SaveRecord r = new GameManager.SaveRecord();
        r.strings[0] = name;
        r.longs[0] = money;
        r.ints[17] = seconds;
        RecordStore.write(0, 1 + slot, r.toBytes());
        GameManager.saveData.ints[6 + slot] = seconds;
        GameManager.saveData.strings[2 + slot] = name;
        GameManager.saveData.strings[4 + slot] = String.valueOf(money);
        return r.toBytes();
    }

    @Before
    public void start() throws Exception {
        server = GameServer.start();
        ShadowAlertDialog.reset();
        Singletons.reset();
        controller = Robolectric.buildActivity(Main.class).create();
        GameManager.initSaveData();
        GameManager.saveData.values[5] = 8;
        // two saved games, as MapScreen.save leaves them
        slots[0] = save(0, "一号店", 1200, 3600);
        slots[1] = save(1, "二号店", 54321, 7300);
        GameManager.saveSystemData();
        GameManager.saveData = null;
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // Waits up to 20 s for the title scene to be on top with a non-zero state.
        assertTrue(await(() -> AppSession.getInstance().getTopScene() instanceof TitleScreen
                && AppSession.getInstance().getTopScene().getState() != 0, 20000));
    }

    @After
    public void end() throws Exception {
        AppSession session = AppSession.getInstance();
        controller.get().terminate();
        // Waits up to 3 s for every scene to close, pauses briefly, then stops the server.
        await(() -> session.getSceneCount() == 0, 3000);
        Thread.sleep(100);
        server.stop();
    }

    private static boolean await(java.util.function.BooleanSupplier cond, int ms) throws InterruptedException {
        // Idles the main looper before each check, with 10 ms sleeps between tries; it returns
        // true on the first success and false on timeout, so await(() -> false, ms) is a pumped
        // pause.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
        }
        return false;
    }

    private void key(int code) throws InterruptedException {
        // Key down, 150 ms of pumping, key up, then 250 ms, so the app sees a full press.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        await(() -> false, 150);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        await(() -> false, 250);
    }

    /** The next native dialog's message, after it opens. */
    private static String message() throws InterruptedException {
        assertTrue(await(() -> dialog() != null, 10000));
        // Waits up to 10 s for a dialog to be showing; String.valueOf turns a null message into
        // "null".
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts, so one already dismissed gives null.
        return d != null && d.isShowing() ? d : null;
    }

    private void press(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        await(() -> false, 300);
    }

    /** Opens SaveForm as the title's held site key does, moves to row and chooses it. */
    private void choose(int row) throws InterruptedException {
        // SaveForm is set directly, and after 300 ms the cursor is moved down once per row and the
        // row is chosen with the center key.
        AppSession.getInstance().setScene(new SaveForm());
        assertTrue(await(() -> AppSession.getInstance().getTopScene() instanceof SaveForm, 5000));
        await(() -> false, 300);
        for (int i = 0; i < row; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Sends save slot row (0: 存档1 is row 1) with the in-game yes/no answered yes. */
    private void send(int row) throws InterruptedException {
        choose(row);
        assertTrue(await(() -> AppSession.getInstance().getTopScene() instanceof Dialog, 5000));
        // The center key answers the in-game yes/no dialog with yes.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Enters code in the inquiry code dialog (row 5) and waits for the reply's dialog. */
    private String receive(String code) throws InterruptedException {
        choose(5);
        assertTrue(await(() -> dialog() != null, 5000));
        ((android.widget.EditText) shadowOf(dialog()).getView()).setText(code);
        press(AlertDialog.BUTTON_POSITIVE);
        return message();
    }

    @Test
    public void aSlotSentIsReceivedBackEqual() throws Exception {
        // Rows 1 and 3 send the two slots; the server's info for the second code names save2.
        send(1);
        assertTrue(message().startsWith("发送完成"));
        press(AlertDialog.BUTTON_POSITIVE);
        send(3);
        assertTrue(message().startsWith("发送完成"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, server.saveCodes().size());
        assertTrue(server.saveInfo.get(server.saveCodes().get(1)).contains("save2"));

        // Record 2 is overwritten with slot 0's bytes, so only receiving the second code can
        // restore slot 1's bytes and its summary name.
        RecordStore.write(0, 2, slots[0]);
        assertEquals("接收完成。", receive(server.saveCodes().get(1)));
        assertArrayEquals(slots[1], RecordStore.read(0, 2));
        assertEquals("二号店", GameManager.saveData.strings[3]);
    }

    @Test
    public void allDataReceivedGivesEachSlotItsOwnSummary() throws Exception {
        // Row 4 sends all the data; the slot names are cleared so the receive has to rebuild them.
        send(4);
        assertTrue(message().startsWith("发送完成"));
        press(AlertDialog.BUTTON_POSITIVE);
        GameManager.saveData.strings[2] = GameManager.saveData.strings[3] = "";
        assertEquals("要覆盖系统数据吗？", receive(server.saveCodes().get(0)));
        // Declining the system data overwrite still completes the receive, and each slot gets back
        // its own name and play time.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("接收完成。", message());
        assertEquals("一号店", GameManager.saveData.strings[2]);
        assertEquals("二号店", GameManager.saveData.strings[3]);
        assertEquals(7300, GameManager.saveData.ints[7]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCutOffFileIsReportedAsAFailedReceive() throws Exception {
        send(3);
        assertTrue(message().startsWith("发送完成"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The server's private saves map is reached by reflection: code, then chunk index, then
        // bytes; the last chunk is shortened by 10 bytes.
        Field field = GameServer.class.getDeclaredField("saves");
        field.setAccessible(true);
        TreeMap<Integer, byte[]> chunks = ((Map<String, TreeMap<Integer, byte[]>>)field.get(server)).get(server.saveCodes().get(0));
        byte[] last = chunks.lastEntry().getValue();
        chunks.put(chunks.lastKey(), Arrays.copyOf(last, last.length - 10));
        RecordStore.write(0, 2, slots[0]);
        assertEquals("接收失败。", receive(server.saveCodes().get(0)));
        // The failed receive leaves record 2 as it was before.
        assertArrayEquals(slots[0], RecordStore.read(0, 2));
    }

    @Test
    public void anUnknownCodeGetsTheMissingDataMessage() throws Exception {
        assertEquals("该数据不存在。", receive("4242"));
    }

    @Test
    public void aFailedSendOffersARetry() throws Exception {
        // With the server stopped, the send fails and the retry prompt appears; the center key
        // retries, and after a second failure down and center decline, leaving SpForm on top.
        server.stop();
        send(1);
        assertTrue(await(() -> String.valueOf(AppSession.getInstance().getTopScene()).contains("要重新尝试吗"), 30000));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(await(() -> String.valueOf(AppSession.getInstance().getTopScene()).contains("要重新尝试吗"), 30000));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(await(() -> String.valueOf(AppSession.getInstance().getTopScene()).equals("SpForm:0"), 5000));
    }
}
