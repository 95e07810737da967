// Stand-in for Google Play licensing (LVL, com.android.vending.licensing, names as ProGuard left
// them): f_2 is the checker's callback. a() = allow, b() = don't allow, a(a_2) = application
// error; a(int) only reports the licensing server's response code before one of those.
package com.android.vending.licensing;

public interface f_2 {
    /** The checker's application error codes; the stand-in never reports one. */
    enum a_2 {
    }

    void a();

    void b();

    void a(a_2 reason);

    void a(int responseCode);
}
