/*
 * Exercises SyncClient and ServerRequest against a GameServer started before each test and stopped
 * after it. setUp builds an activity of the nested App so IApplication has a current app, then
 * gives the package a fixed signing certificate. It installs an anonymous SyncClient, whose save
 * and load do nothing, as the instance, and points AppConfig at its URLs. The tests cover login
 * and counters, server time reaching ClockTime, the error code when the server is down, and
 * save-slot upload and download by code.
 */
package ralrarex.android.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ClockTime;
import ralrarex.app.config.AppConfig;
import server.GameServer;

/** The game server session and the support data transfer against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerSessionTest {
    public static class App extends IApplication {
        public App() {
            // Registers itself as the current app on construction, so building the activity is
            // enough.
            setCurrentApp(this);
        }

        @Override
        protected void mainLoop() {
        }

        @Override
        public SceneManager getFormManager() {
            return null;
        }
    }

    private GameServer server;
    private SyncClient client;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        App app = Robolectric.buildActivity(App.class).get();
        // the signing certificate a device reports for the installed app
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        client = new SyncClient() {
            { instance = this; }
            public void save() {}
            public void load() {}
        };
        client.setServer("server.example");
        // Runs after setServer; the save tests build their requests from AppConfig.saveUrl.
        AppConfig.initUrls(null);
    }

    @After
    public void tearDown() {
        // The server-down test has already stopped the server, so stop is called twice there.
        server.stop();
    }

    @Test
    public void loginThenCountersReachTheServer() throws Exception {
        // Login must succeed first; the counters are checked only after a plain fetch(null).
        assertTrue(client.login(true));
        client.addCounter(0, "shop");
        client.addCounterAmount(1, "cheat", 2, false);
        SyncClient.fetch(null);
        assertEquals(Long.valueOf(1), server.counters.get("shop"));
        // The per-user counter is keyed by user name plus ":cheat" and holds the added amount 2.
        assertEquals(Long.valueOf(2), server.userCounters.get(client.getUserName() + ":cheat"));
    }

    @Test
    public void serverTimeReachesClockTime() throws Exception {
        // Moves the server clock a day (86400000 ms) ahead; one request must bring ClockTime
        // within 5 s of local time plus that day, and get_time.php answers in seconds, so the same
        // offset shows there as 86400 within 5.
        server.clockOffset = 86400000L;
        SyncClient.fetch("version.php");
        assertEquals(System.currentTimeMillis() + 86400000L, ClockTime.getElapsed(), 5000);
        long seconds = Long.parseLong(new String(SyncClient.fetch("get_time.php")));
        assertEquals(System.currentTimeMillis() / 1000 + 86400, seconds, 5);
    }

    @Test
    public void requestWhileServerIsDownTakesTheNetworkErrorPath() {
        server.stop();
        try {
            SyncClient.fetch("get_time.php");
            fail();
        } catch (Exception e) {
            // With no server listening the request throws and leaves error code -98.
            assertEquals(-98, ServerRequest.getErrorCode());
        }
    }

    @Test
    public void slotSentIsReceivedBackByItsCode() throws Exception {
        // Two uploads with different record text; the code at index 1 of saveCodes must load back
        // exactly the second blob and not the first.
        byte[] one = send("2026.01.01_10.00.00", 0, "slot one");
        byte[] two = send("2026.01.01_10.00.05", 1, "slot two");
        String code = server.saveCodes().get(1);
        String load = AppConfig.saveUrl + "&ver=100&load=" + code + ".bin";
        // Downloading takes two requests: size=1 returns the length as text, then pos=0 with that
        // length as len returns the bytes.
        int size = Integer.parseInt(new String(ServerRequest.requestSingle(load + "&size=1", null, false)));
        byte[] back = ServerRequest.requestSingle(load + "&pos=0&len=" + size, null, false);
        assertArrayEquals(two, back);
        assertFalse(java.util.Arrays.equals(one, back));
    }

    @Test
    public void unknownInquiryCodeGetsTheMissingDataError() {
        byte[] reply = ServerRequest.requestSingle(AppConfig.saveUrl + "&ver=100&load=4242.bin&size=1", null, false);
        // The reply has several lines, and the second carries -200.
        assertEquals("-200", new String(reply).split("\n")[1]);
    }

    /** One upload as SaveForm sends it: the info chunk, then the slot blob. */
    private static byte[] send(String date, int slot, String record) throws Exception {
        String url = AppConfig.saveUrl + "&ver=100";
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // Blob layout: the five bytes of "save0", then 2, the slot, three zeros and the record
        // length in one byte, then the record; "slot one" gives 11 + 8 = 19 bytes.
        blob.write(new byte[] {'s', 'a', 'v', 'e', '0', 2, (byte) slot, 0, 0, 0, (byte) record.length()});
        blob.write(record.getBytes());
        // The info chunk is sent before the save chunk, both with index 0 and the same date.
        ServerRequest.requestSingle(url + "&file=info&index=0&date=(" + date + ")", "dev=1\nsave1".getBytes(), true);
        ServerRequest.requestSingle(url + "&file=save&index=0&date=(" + date + ")", blob.toByteArray(), true);
        return blob.toByteArray();
    }
}
