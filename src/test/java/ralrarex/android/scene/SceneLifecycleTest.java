/*
 * Runs scenes through a SceneManager installed on a TestApp. A counting scene shows how often each
 * hook runs across frames. A second thread pushes a scene while the keyguard restricts input. A
 * BACK key leads to an exit dialog, answered on the main looper while updateFrame runs on its own
 * thread. Each test builds a fresh manager with start(), which sets it as the app's form manager
 * before any frame is driven.
 */
package ralrarex.android.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TestApp;

@RunWith(RobolectricTestRunner.class)
public class SceneLifecycleTest {
    /** Counts the calls the manager makes. */
    static class Counting extends Scene {
        /**
         * Each counter is bumped by one hook: update counts set-ups, handleInput frames and
         * isFinished removals.
         */
        int setUps, frames, paints, removals;

        Counting() {
            super(1);
        }

        public void paint(Graphics g) {
            paints++;
        }

        public boolean update() {
            setUps++;
            return true;
        }

        public boolean handleInput() {
            frames++;
            return true;
        }

        public boolean isFinished() {
            removals++;
            return true;
        }

        public boolean isPaused() {
            return true;
        }

        public int settingValue(int id, int value) {
            return 0;
        }

        public void applySetting(int id, int value) {
        }
    }

    /**
     * The manager is set on a newly started app and the scene is pushed before the caller runs any
     * updateFrame.
     */
    private static SceneManager start(Scene scene) {
        TestApp app = TestApp.start();
        app.manager = new SceneManager() {
        };
        app.manager.pushScene(scene);
        return app.manager;
    }

    @Test
    public void aSceneIsSetUpOnceRunsEachFrameAndIsRemovedAfterGoBack() throws Exception {
        Counting s = new Counting();
        SceneManager m = start(s);
        for (int i = 0; i < 7; i++) {
            m.updateFrame();
        }
        // Over seven frames update runs once and handleInput three times, so handleInput is not
        // called on every frame, and isFinished is not consulted before goBack.
        assertEquals(1, s.setUps);
        assertEquals(3, s.frames);
        assertEquals(0, s.removals);
        // After goBack one more frame calls isFinished once, and since it returns true the scene
        // is removed and the count drops to 0.
        s.goBack();
        m.updateFrame();
        assertEquals(1, s.removals);
        assertEquals(0, m.getSceneCount());
    }

    /** Another thread's push goes in while the screen is locked, on the locked frames themselves. */
    @Test
    public void aScenePushedFromAnotherThreadWhileLockedIsNotHeldUntilUnlock() throws Exception {
        final SceneManager m = start(new Counting());
        // Restricted input mode on the shadow keyguard is what makes the screen count as locked
        // here.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        m.updateFrame();
        // A daemon thread cannot keep the JVM alive if the push blocks; the loop keeps driving
        // frames, up to 30, while that thread is alive.
        Thread other = new Thread(() -> m.pushScene(new Counting()));
        other.setDaemon(true);
        other.start();
        for (int i = 0; i < 30 && other.isAlive(); i++) {
            m.updateFrame();
        }
        // Both scenes are present, so the push went in while frames were still locked.
        assertEquals(2, m.getSceneCount());
    }

    /** BACK asks to exit; the manager confirms with a yes/no dialog on the next frame. */
    private static int exitAnswering(int button) throws Exception {
        Counting s = new Counting();
        final SceneManager m = start(s);
        // One frame first, so the scene is running before BACK arrives.
        m.updateFrame();
        Canvas.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // BACK only sets the exit request; the dialog comes on a later frame.
        assertTrue(m.isExitRequested());
        // Clears earlier dialogs so getLatestAlertDialog below can only find the one this exit
        // shows.
        ShadowAlertDialog.reset();
        // updateFrame waits for the answer, so it runs on another thread while the test thread
        // pumps the main looper.
        Thread game = new Thread(() -> {
            try {
                m.updateFrame();
                m.updateFrame();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        game.start();
        AlertDialog dialog = null;
        // Polls up to 500 times, idling the main looper so the posted dialog is shown, with 2 ms
        // sleeps to give the game thread time to post it.
        for (int i = 0; i < 500 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(2);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 2 s; the scene count is read whether or not the thread has finished.
        game.join(2000);
        return m.getSceneCount();
    }

    @Test
    public void exitIsRefusedByNo() throws Exception {
        assertEquals(1, exitAnswering(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void exitEndsTheScenesOnYes() throws Exception {
        assertEquals(0, exitAnswering(DialogInterface.BUTTON_POSITIVE));
    }
}
