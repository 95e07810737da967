// Stand-in for Google Play licensing (LVL, com.android.vending.licensing, names as ProGuard left
// them): c_2 is the licence checker. This stand-in ALWAYS refuses: it reports the response code
// NOT_LICENSED (1) and then calls dontAllow, b(). No key, policy or setting makes it allow.
package com.android.vending.licensing;

import android.app.Activity;

public class c_2 {
    /** The licensing server's response code NOT_LICENSED. */
    private static final int NOT_LICENSED = 1;

    public c_2(Activity activity, k policy, String base64PublicKey) {
    }

    /** checkAccess: answers at once, on the calling thread. */
    public void a(f_2 callback) {
        callback.a(NOT_LICENSED);
        callback.b();
    }
}
