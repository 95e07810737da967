// Stand-in for the outside SDK that app.init.Bootstrap starts at launch (app.shell.loader, an
// unknown third-party SDK). It does nothing: no network, no data.
package app.shell.loader;

import android.content.Context;

public class SdkBootstrap {
    private static SdkBootstrap instance;

    public static synchronized SdkBootstrap getInstance(Context context, String appKey) {
        if (instance == null) {
            instance = new SdkBootstrap();
        }
        return instance;
    }

    public void startSdk() {
    }
}
