/*
 * Starts Main under Robolectric and follows it to the title, through a broken data pack, an
 * uncaught error and the back key. start builds the activity, then writes the system data that a
 * device keeps after a passing licence check. It runs an optional hook and brings the activity to
 * the foreground. await idles the main looper while the game thread works. After each test, end
 * terminates Main and waits for its scenes to empty, so the next test's Main starts on its own.
 */
package net.pelratra.android.noodle_ja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.Singletons;
import app.game2.GameManager;
import app.save.AppSession;
import app.save.TitleScreen;
import ralrarex.android.asset.RecordStore;
import ralrarex.android.asset.ResponseCache;
import ralrarex.android.scene.Scene;
import ralrarex.android.util.ResourceArchive;

/** Main from launch: boot to the title, a broken data pack, the crash dialog, quitting. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set by start and used by end to terminate the same activity.
     */
    private ActivityController<Main> controller;

    /** Starts Main as a device that passed its last licence check; before() runs after onCreate. */
    private Main start(Runnable before) {
        // Dialogs recorded by earlier tests are cleared, so dialog() sees only this test's.
        ShadowAlertDialog.reset();
        Singletons.reset();
        controller = Robolectric.buildActivity(Main.class).create();
        GameManager.initSaveData();
        // A nonzero values[5] is the licence countdown above zero that a passing check leaves, as
        // Launcher also sets up.
        GameManager.saveData.values[5] = 8;
        try {
            GameManager.saveSystemData();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        GameManager.saveData = null;
        // Runs after onCreate but before start, so it can change state that onCreate prepared.
        if (before != null) before.run();
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        return controller.get();
    }

    /** Ends the game thread of this test's Main before the next test starts another. */
    @After
    public void end() throws Exception {
        // The session is taken before terminate, so the wait below watches the one this test used.
        AppSession session = AppSession.getInstance();
        controller.get().terminate();
        await(() -> session.getSceneCount() == 0, 3000);
        Thread.sleep(100);
    }

    /** Idles the UI thread until cond holds or ms pass. */
    private static boolean await(java.util.function.BooleanSupplier cond, int ms) throws InterruptedException {
        // Each pass idles the main looper, checks the condition and sleeps 10 ms; on timeout it
        // returns false, so the caller's assertTrue fails.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
        }
        return false;
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** The title is on top and has begun. */
    private static boolean atTitle() {
        Scene top = AppSession.getInstance().getTopScene();
        return top instanceof TitleScreen && top.getState() != 0;
    }

    @Test
    public void theStartReachesTheTitle() throws Exception {
        Main main = start(null);
        // The boot to the title is given up to 20 seconds.
        assertTrue(await(StartTest::atTitle, 20000));
        assertEquals("\u7f51\u7ad9", ralrarex.android.ui.Canvas.getInstance().getSoftLabelL());
        assertFalse(main.isTermination());
    }

    @Test
    public void aBrokenDataPackEndsInTheErrorDialog() throws Exception {
        Main main = start(() -> {
            try {
                // pack 1 without its entries
                packs().put(1, new ResourceArchive(ResponseCache.load(3, false, "load.dat")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The pack injected in start makes loading fail; the dialog's message holds a fixed text,
        // and pressing its positive button ends Main.
        assertTrue(await(() -> dialog() != null, 20000));
        assertTrue(message(dialog()).contains("\u8bfb\u53d6"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(main::isTermination, 5000));
        // packs is a static field, so the injected pack is removed to keep it from later tests.
        packs().remove(1);
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, ResourceArchive> packs() throws Exception {
        // The field is private and static, so it is read by reflection with a null receiver.
        Field f = RecordStore.class.getDeclaredField("packs");
        f.setAccessible(true);
        return (Map<Integer, ResourceArchive>) f.get(null);
    }

    @Test
    public void anUncaughtErrorShowsTheCrashDialogAndIsLogged() throws Exception {
        Main main = start(null);
        assertTrue(await(StartTest::atTitle, 20000));
        GameManager.runtimeData = new GameManager.SaveRecord();
        // A scene whose handleInput throws drives the uncaught-error path while the title lies
        // beneath it.
        AppSession.getInstance().pushScene(new Scene(9) {
            public void paint(ralrarex.android.ui.Graphics g) {}
            public boolean update() { return true; }
            public boolean handleInput() { throw new IllegalStateException("boom"); }
            public boolean isFinished() { return true; }
            public boolean isPaused() { return true; }
            public int settingValue(int t, int o) { return 0; }
            public void applySetting(int t, int o) {}
        });
        assertTrue(await(() -> dialog() != null, 5000));
        assertEquals("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002", message(dialog()));
        // The crash is logged into saveData.texts[10], and that entry must contain both the error
        // message and TitleScreen.
        assertTrue(GameManager.saveData.texts[10].contains("boom"));
        assertTrue(GameManager.saveData.texts[10].contains("TitleScreen"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(main::isTermination, 5000));
        // runtimeData is static, so it is cleared for the tests that follow.
        GameManager.runtimeData = null;
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        Main main = start(null);
        assertTrue(await(StartTest::atTitle, 20000));
        // Only the key-down of BACK is sent; that alone opens the quit question.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(await(() -> dialog() != null, 5000));
        assertEquals("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417", message(dialog()));
        // The negative button cancels, so after a pause the title is still on top and Main keeps
        // running.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Thread.sleep(300);
        assertTrue(await(StartTest::atTitle, 1000));
        assertFalse(main.isTermination());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(await(() -> dialog() != null, 5000));
        // The positive button confirms and Main terminates.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(main::isTermination, 5000));
    }
}
