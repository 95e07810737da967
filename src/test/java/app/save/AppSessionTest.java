/*
 * Runs AppSession as the manager of a Robolectric TestApp activity. One test pushes a TitleScreen,
 * checks the left soft label, and checks that the soft key starts an ACTION_VIEW intent on
 * AppConfig.homeUrl. The other pushes a scene that counts handleInput calls. It then checks that
 * session.update runs frames while the activity is shown, none while it is paused and stopped, and
 * runs them again after restart.
 */
package app.save;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.Singletons;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TestApp;
import ralrarex.app.config.AppConfig;

/** The session's loop and the title screen's site key. */
@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {
    private ActivityController<TestApp> controller;
    private AppSession session;

    @Before
    public void setUp() {
        // Ensures getInstance returns a new session, not one left by another test.
        Singletons.reset();
        controller = Robolectric.buildActivity(TestApp.class).setup();
        // Focus is given here and again after the restart, before frames are expected to run.
        controller.windowFocusChanged(true);
        session = AppSession.getInstance();
        controller.get().manager = session;
    }

    @Test
    public void theSiteKeyOpensTheBrowser() throws Exception {
        AppConfig.initUrls(null);
        TitleScreen title = new TitleScreen();
        session.pushScene(title);
        // One update before the soft label is read.
        session.update();
        assertEquals("\u7f51\u7ad9", Canvas.getInstance().getSoftLabelL());
        Canvas.getInstance().tapKey(Canvas.KEY_SOFT1);
        Canvas.getInstance().processEvents();
        title.handleInput();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AppConfig.homeUrl, intent.getDataString());
    }

    @Test
    public void hiddenTheLoopIdlesAndComesBack() throws Exception {
        // An array so the anonymous scene can increment the count it captures.
        final int[] frames = { 0 };
        session.pushScene(new Scene(9) {
            public void paint(Graphics g) {}
            public boolean update() { return true; }
            public boolean handleInput() { frames[0]++; return true; }
            public boolean isFinished() { return true; }
            public boolean isPaused() { return true; }
            public int settingValue(int t, int o) { return 0; }
            public void applySetting(int t, int o) {}
        });
        // Six updates; at least one must reach the scene's handleInput.
        for (int i = 0; i < 6; i++) session.update();
        assertTrue(frames[0] > 0);
        controller.pause().stop();
        int seen = frames[0];
        // While the activity is stopped, six updates leave the count where it was.
        for (int i = 0; i < 6; i++) session.update();
        assertEquals(seen, frames[0]);
        controller.restart().resume().windowFocusChanged(true);
        for (int i = 0; i < 6; i++) session.update();
        assertTrue(frames[0] > seen);
    }
}
