/*
 * Runnable that AdMobView.start posts to the app handler, so a fresh AdRequest loads the banner
 * there.
 */
package ralrarex.android.ad;

import com.google.ads.AdRequest;

/**
 * 핸들러에서 애드몹 광고를 로드하기 위한 러너.
 */
class AdMobLoader implements Runnable {

    final AdMobView view;

    AdMobLoader(AdMobView view) {
        this.view = view;
    }

    @Override
    public void run() {
        AdRequest request = new AdRequest();
        view.loadAd(request);
    }
}
