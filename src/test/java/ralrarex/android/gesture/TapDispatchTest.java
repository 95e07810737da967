/*
 * Drives one tap through the gesture layer. A Buttons layer registers two targets while rendering,
 * and a SurfaceManager with an empty prepareFrame draws it. A down/up pair of motion events on
 * that layer must then yield exactly one click for the button under the corrected touch point. The
 * draw calls come before the events, and the click is checked only after refreshItems.
 */
package ralrarex.android.gesture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TestApp;

@RunWith(RobolectricTestRunner.class)
public class TapDispatchTest {
    /** A layer with two buttons, ids 1 (x 0..49) and 2 (x 100..149), that records clicks. */
    static class Buttons extends GestureHandler {
        /**
         * Target rows from actions of type 5, the kind this layer counts.
         */
        final ArrayList<Integer> clicks = new ArrayList<>();

        public void init() {
        }

        public boolean isEnabled() {
            return true;
        }

        public void render(Graphics g) {
            // Targets are added only in render, which is why the test draws before sending any
            // motion event.
            addTarget(1, 0, 0, 50, 50, 0, null);
            addTarget(2, 100, 0, 50, 50, 0, null);
        }

        protected void performAction(GestureAction a) {
            if (a.type == 5) {
                clicks.add(a.target.row);
            }
        }
    }

    @Test
    public void aTapClicksTheTargetUnderIt() {
        TestApp.start();
        Buttons layer = new Buttons();
        SurfaceManager surface = new SurfaceManager() {
            public void prepareFrame() {
            }
        };
        surface.getLayers().add(layer);
        Graphics g = new Graphics(new android.graphics.Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        surface.cancelAll();
        surface.drawAll(g);
        surface.drawFromBottom(g);
        surface.drawFromTop(g);
        // touch positions are corrected 18 px upwards
        layer.handleMotion(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 38, 0));
        layer.handleMotion(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 120, 38, 0));
        surface.refreshItems();
        assertEquals(1, layer.clicks.size());
        // The recorded row equals the id passed to addTarget, here 2.
        assertEquals(2, (int) layer.clicks.get(0));
    }
}
