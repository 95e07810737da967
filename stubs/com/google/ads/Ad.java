// Stand-in for the legacy AdMob SDK (com.google.ads, a downloaded jar not served by any registry):
// an ad, as its listener receives it.
package com.google.ads;

public interface Ad {
}
