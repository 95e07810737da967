/*
 * Checks that TitleScreen.claimLaunchBonus adds bonus points only when the saved game logs in on a
 * later day of the server's clock, and adds them only once. setUp starts a local GameServer and
 * gives the test app a signing certificate. It then builds save data and assets, and points
 * MathUtil at the server. tearDown stops the server, so each test starts one of its own. The test
 * saves a new game, claims on the same day, moves the server clock on a day, claims twice, and
 * then starts the game to see that the total stays put.
 */
package app.save;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import app.core.SyncService;
import app.game2.GameManager;
import base.util.MathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.TestApp;
import server.GameServer;

/** The title's launch bonus: pending once the saved game logs in on a new day of the server's clock, given once. */
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {
    /**
     * Started in setUp and stopped in tearDown; the test reaches into it to move the server's
     * clock.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        TestApp app = TestApp.start();
        // the signing certificate a device reports for the installed app (the login sends it)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        GameManager.initSaveData();
        new BootForm().loadAssets();
        SyncService.getInstance();
        MathUtil.setServer("server.example");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theLaunchBonusOfANewDayIsGivenOnce() throws Exception {
        MapScreen.newGame();
        // Records today's login before the baseline is read, so a claim on the same day has
        // nothing left to add.
        GameManager.currentStage.updateLogin();
        int points = GameManager.currentStage.bonusPoints.get();
        MapScreen.save(0);
        TitleScreen title = new TitleScreen();
        title.claimLaunchBonus();
        assertEquals(points, GameManager.currentStage.bonusPoints.get());
        // 86400000 ms is 24 hours, so the server now reports the next day.
        server.clockOffset = 86400000L;
        title.claimLaunchBonus();
        // A new day's claim adds 2 points here: points + 2.
        assertEquals(points + 2, GameManager.currentStage.bonusPoints.get());
        // A second claim on the same new day, and then starting the game, must both leave the
        // total at points + 2.
        title.claimLaunchBonus();
        MapScreen.startGame();
        assertEquals(points + 2, GameManager.currentStage.bonusPoints.get());
    }
}
