// Stand-in for Google Play licensing (LVL, com.android.vending.licensing, names as ProGuard left
// them): k is the policy handed to the checker. The stand-in checker ignores it.
package com.android.vending.licensing;

public class k {
    public k() {
    }
}
