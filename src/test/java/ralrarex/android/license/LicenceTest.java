/*
 * Expects GameManager.fetch with "-1" and "0" to throw, and ServerRequest to report error code -1
 * afterwards.
 */
package ralrarex.android.license;

import static org.junit.Assert.*;

import app.game2.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.ui.TestApp;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Test
    public void theBootsLicenceCheckIsRefused() {
        TestApp.start();
        try {
            GameManager.fetch("-1", "0");
            fail("the licence check passed");
        } catch (Exception e) {
            // Any exception type passes; the error code is what marks this refusal.
            assertEquals(-1, ServerRequest.getErrorCode());
        }
    }
}
