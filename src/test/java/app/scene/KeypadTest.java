/*
 * Drives SoftKeyBar through the steps the scene manager uses to draw a frame, and turns synthetic
 * touches into key states on Canvas. setUp resets the singletons, wires a GameSurface into Canvas
 * and draws one frame, so the keypad's buttons are registered before any touch looks them up.
 * touch converts a button's bounds from keypad units to screen pixels, sends the MotionEvent,
 * processes it and draws another frame. tap is a down followed by an up. The tests cover key bits,
 * switching layouts with the choice kept in save data, and the landscape layout.
 */
package app.scene;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.Singletons;
import app.game2.GameManager;
import app.save.AppSession;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TestApp;

/** The on-screen keypad: taps become key bits; its layouts switch and are remembered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class KeypadTest {
    private GameSurface surface;
    private Canvas canvas;
    private SoftKeyBar pad;

    @Before
    public void setUp() {
        // Canvas and SoftKeyBar are shared instances, so state left by an earlier test is cleared
        // first.
        Singletons.reset();
        TestApp app = TestApp.start();
        app.manager = AppSession.getInstance();
        GameManager.initSaveData();
        canvas = Canvas.getInstance();
        surface = new GameSurface();
        canvas.setSurfaceManager(surface);
        canvas.setCaption("L", "R");
        pad = SoftKeyBar.getInstance();
        // Without this first frame, getTargetById has no registered buttons to return.
        frame();
    }

    /** What SceneManager does to draw a frame: the layers register their buttons as they paint. */
    private void frame() {
        // The order mirrors a real frame: prepare, drop last frame's buttons, then paint every
        // layer, which registers them afresh.
        surface.prepareFrame();
        surface.cancelAll();
        Graphics g = canvas.beginFrame();
        surface.drawAll(g);
        surface.drawFromBottom(g);
        surface.drawFromTop(g);
    }

    /** A touch on the centre of the keypad's button, then one frame. */
    private void touch(int action, int button) {
        GestureTarget t = pad.getTargetById(button);
        assertNotNull("button " + button, t);
        // getZoom is a percentage: with origin 0, left 10, width 40 and zoom 150, x = (10 + 20) *
        // 150 / 100 = 45.
        float x = pad.getOriginX() + (t.left + t.width / 2f) * pad.getZoom() / 100f;
        // GestureHandler moves every touch 18 px up
        float y = pad.getOriginY() + (t.top + t.height / 2f) * pad.getZoom() / 100f + 18;
        long now = SystemClock.uptimeMillis();
        canvas.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Items are refreshed and events processed before the frame, so the touch is already a key
        // state when the test asserts.
        surface.refreshItems();
        canvas.processEvents();
        frame();
    }

    private void tap(int button) {
        touch(MotionEvent.ACTION_DOWN, button);
        touch(MotionEvent.ACTION_UP, button);
    }

    @Test
    public void tapsBecomeKeyBits() {
        // Button 1 maps to KEY_SOFT2 and button 0 to KEY_SOFT1.
        tap(1);
        assertTrue(canvas.isKeyPressed(Canvas.KEY_SOFT2));
        tap(0);
        assertTrue(canvas.isKeyPressed(Canvas.KEY_SOFT1));
        // isKeyDown holds only between down and up, while isKeyPressed still reports a finished
        // tap.
        touch(MotionEvent.ACTION_DOWN, 3);
        assertTrue(canvas.isKeyDown(Canvas.KEY_UP));
        touch(MotionEvent.ACTION_UP, 3);
        assertFalse(canvas.isKeyDown(Canvas.KEY_UP));
        tap(7);
        assertTrue(canvas.isKeyPressed(Canvas.KEY_SELECT));
    }

    @Test
    public void theLayoutSwitchesAndIsRemembered() throws Exception {
        // Portrait starts in mode 0; button 13 switches to mode 1 and button 12 back to 0.
        assertEquals(0, pad.getMode());
        tap(13);
        assertEquals(1, pad.getMode());
        // The chosen mode is kept in saveData.values[12].
        assertEquals(1, GameManager.saveData.values[12]);
        GameManager.saveData = null;
        // Even with the in-memory save data cleared, isLoaded must report true.
        assertTrue(GameManager.isLoaded());
        // The next frame overrides this setMode(0) and restores the stored mode 1.
        pad.setMode(0);
        frame();
        assertEquals(1, pad.getMode());
        tap(12);
        assertEquals(0, pad.getMode());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void sidewaysTheKeypadShowsSidePanels() {
        // The landscape qualifiers (800 by 480) start the pad in mode 2, where button 1 is still
        // KEY_SOFT2.
        assertEquals(2, pad.getMode());
        tap(1);
        assertTrue(canvas.isKeyPressed(Canvas.KEY_SOFT2));
    }
}
