package net.pelratra.android.noodle_ja;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources that R.java names are packed by aapt under the same ids, and the game data is an asset. */
@RunWith(RobolectricTestRunner.class)
public class ResourceChainTest {
    @Test
    public void resourcesOpenByTheirRJavaIds() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("拉面店", ctx.getString(R.string.app_name));
        assertEquals("snd", ctx.getResources().getResourceEntryName(R.raw.snd));
        try (InputStream in = ctx.getResources().openRawResource(R.raw.se_01)) {
            assertTrue(in.read() >= 0);
        }
    }
}
