/*
 * Drives the banner through real frames and touch events under Robolectric and checks what each of
 * its three banners does when tapped. frame renders one pass of the surface so the banner
 * registers its gesture target, and tap aims a down/up pair at that target's centre, then reads
 * back the started activity. The test expects a share chooser, a purchase form and a site link in
 * turn.
 */
package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.Singletons;
import app.billing.ui.BillingForm;
import app.game2.GameManager;
import app.save.AppSession;
import app.scene.GameSurface;
import app.shop.ShopManager;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TestApp;
import ralrarex.app.config.AppConfig;

/** The house banners from banner.dat: a tap on each does its action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class AdBannerTest {
    private GameSurface surface;
    private Canvas canvas;
    private AdBanner banner;

    private void frame() {
        surface.prepareFrame();
        surface.cancelAll();
        Graphics g = canvas.beginFrame();
        surface.drawAll(g);
        surface.drawFromBottom(g);
        surface.drawFromTop(g);
    }

    /** Shows the banner of index, taps it and returns the activity it started, if any. */
    private Intent tap(TestApp app, int index) {
        banner.bannerIndex = index;
        frame();
        GestureTarget t = banner.getTargetById(0);
        assertNotNull("no banner drawn", t);
        // Target coordinates are in the banner's own space, scaled by a zoom in percent and offset
        // by its origin; e.g. left 10, width 100, zoom 150 and origin 0 give x = 90.
        float x = banner.getOriginX() + (t.left + t.width / 2f) * banner.getZoom() / 100f;
        float y = banner.getOriginY() + (t.top + t.height / 2f) * banner.getZoom() / 100f + 18;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            canvas.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            // Each event is followed by a refresh, event processing and a frame so its effect is
            // in place before the next event.
            surface.refreshItems();
            canvas.processEvents();
            frame();
        }
        // Robolectric returns null here when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachBannerTapDoesItsAction() {
        // Clearing singletons first keeps an earlier test's state out of the new application.
        Singletons.reset();
        TestApp app = TestApp.start();
        app.manager = AppSession.getInstance();
        GameManager.initSaveData();
        AppConfig.initUrls(null);
        canvas = Canvas.getInstance();
        surface = new GameSurface();
        canvas.setSurfaceManager(surface);
        banner = AdBanner.getInstance();
        frame();

        Intent share = tap(app, 0);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("ラーメン屋さん"));

        // Banner 1 starts no activity; it pushes a BillingForm for shop item 0 onto the session.
        assertNull(tap(app, 1));
        BillingForm form = (BillingForm) AppSession.getInstance().top();
        assertSame(ShopManager.getInstance().getItem(0), form.product);

        Intent site = tap(app, 2);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(AppConfig.homeUrl, site.getDataString());
    }
}
