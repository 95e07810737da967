// Stand-in for the legacy AdMob SDK (com.google.ads): the ad sizes; only the banner is used.
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
