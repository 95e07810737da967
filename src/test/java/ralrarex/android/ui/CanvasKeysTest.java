/*
 * Checks Canvas key state across frames. onKeyDown, onKeyUp and tapKey take effect only at
 * processEvents. After that, isKeyPressed holds only in the first frame, and isKeyRepeated follows
 * the repeat and double intervals. A press and release that both arrive between two frames still
 * register as one press.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasKeysTest {
    private static KeyEvent down(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void aKeyIsPressedInOneFrameAndRepeatsAfterTheInterval() {
        TestApp.start();
        Canvas c = Canvas.getInstance();
        // With repeat 3 and double 2, the first repeat comes three frames after the press and then
        // every two frames.
        c.setKeyRepeatInterval(3);
        c.setKeyDoubleInterval(2);
        c.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, down(KeyEvent.KEYCODE_DPAD_LEFT));
        c.processEvents();
        assertTrue(c.isKeyPressed(Canvas.KEY_LEFT));
        // The press frame itself also counts as a repeat.
        assertTrue(c.isKeyRepeated(Canvas.KEY_LEFT));
        assertFalse(c.isKeyPressed(Canvas.KEY_RIGHT));
        // Index i holds frame i + 1 after the press, so repeats at indexes 2 and 4 are frames 3
        // and 5.
        boolean[] repeats = new boolean[6];
        for (int i = 0; i < repeats.length; i++) {
            c.processEvents();
            assertFalse(c.isKeyPressed(Canvas.KEY_LEFT));
            repeats[i] = c.isKeyRepeated(Canvas.KEY_LEFT);
        }
        // repeats 3 frames after the press, then every 2 frames
        assertFalse(repeats[0] || repeats[1] || repeats[3] || repeats[5]);
        assertTrue(repeats[2] && repeats[4]);
        c.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        c.processEvents();
        // One frame after release, neither down nor repeated holds.
        assertFalse(c.isKeyDown(Canvas.KEY_LEFT) || c.isKeyRepeated(Canvas.KEY_LEFT));
    }

    @Test
    public void aTapBetweenFramesStillCountsAsAPress() {
        TestApp.start();
        Canvas c = Canvas.getInstance();
        c.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down(KeyEvent.KEYCODE_DPAD_CENTER));
        c.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // tapKey gives SOFT1 a press with no key event at all.
        c.tapKey(Canvas.KEY_SOFT1);
        c.processEvents();
        // DPAD_CENTER maps to KEY_SELECT, and both presses show in the same frame.
        assertTrue(c.isKeyPressed(Canvas.KEY_SELECT) && c.isKeyPressed(Canvas.KEY_SOFT1));
        c.processEvents();
        // The key constants combine as bit masks; the combined query must be false on the next
        // frame.
        assertFalse(c.isKeyPressed(Canvas.KEY_SELECT | Canvas.KEY_SOFT1));
    }
}
