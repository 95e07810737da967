/*
 * Banner ad view that asks for its ad through the app handler and records when the first ad
 * arrives. start sets the started flag, posts an AdMobLoader and registers the view as its own
 * listener. onReceiveAd then stores the loaded flag and the time of the first ad, which isAdReady
 * reads. onMeasure shows the view only when the app is taller than it is wide. The draw overrides
 * swallow any Throwable thrown while rendering.
 */
package ralrarex.android.ad;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ralrarex.android.ui.IApplication;

/**
 * 구글 애드몹(AdMob) 광고 표시를 위한 확장 AdView.
 * 로딩, 가시성 제어 등을 처리한다.
 */
public class AdMobView extends AdView implements AdListener {

    /** 광고 단위 ID. */
    private static String adUnitId =
            "YOUR_AD_UNIT_ID";

    /** 계산된 광고 높이(px). */
    private static int adHeight = -1;

    private boolean started;
    private boolean loaded;
    private long loadTime;

    public AdMobView(Activity activity) {
        super(activity, AdSize.BANNER, adUnitId);
    }

    /** 광고 높이를 계산하여 반환한다. */
    public static int getAdHeight() {
        // The height is computed once and cached in a static field, with -1 meaning not yet
        // computed; a density of 1.5 gives (int)(52 * 1.5) = 78 px.
        if (adHeight == -1) {
            WindowManager wm = (WindowManager)
                    IApplication.getCurrentApp().getSystemService("window");
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            adHeight = (int)(52.0f * metrics.density);
        }
        return adHeight;
    }

    /**
     * 광고 로딩을 시작한다.
     * 앱 핸들러를 통해 광고 요청을 보낸다.
     */
    public void start() {
        // started is set before the post, so isStarted reports true as soon as the request is
        // queued.
        started = true;
        IApplication.getCurrentApp().getHandler().post(new AdMobLoader(this));
        setAdListener(this);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * 광고가 화면에 표시될 준비가 되었는지 확인한다.
     * 수신 후 일정 시간(25ms)이 경과했는지를 체크한다.
     */
    public boolean isAdReady() {
        // If the ad arrives at time T, this is still false at T+25 ms and true from T+26. It stays
        // false if onReceiveAd never ran.
        return loaded && (System.currentTimeMillis() - loadTime) > 25L;
    }

    // ── 렌더링 중 발생한 Throwable 은 무시한다 ──

    @Override
    protected void dispatchDraw(Canvas c) {
        try { super.dispatchDraw(c); } catch (Throwable ignore) {}
    }

    @Override
    public void draw(Canvas c) {
        try { super.draw(c); } catch (Throwable ignore) {}
    }

    @Override
    protected boolean drawChild(Canvas c, View child, long time) {
        // When a child's draw fails, true is returned instead of the Throwable being rethrown.
        try { return super.drawChild(c, child, time); } catch (Throwable ignore) { return true; }
    }

    // ── AdListener implementation ──

    @Override
    public void onDismissScreen(Ad ad) {
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
    }

    @Override
    public void onLeaveApplication(Ad ad) {
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // super.onMeasure runs first so the measured size is always set. INVISIBLE keeps the
        // view's layout space, unlike GONE.
        super.onMeasure(wSpec, hSpec);
        
        IApplication app = IApplication.getCurrentApp();
        int w = app.getWidth();
        
        // 세로 모드에서만 보이게 함
        if (app.getHeight() > w) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onPresentScreen(Ad ad) {
    }

    @Override
    public void onReceiveAd(Ad ad) {
        // Only the first received ad sets loadTime, so the isAdReady delay counts from the first
        // ad and not from later refreshes.
        if (!this.loaded) {
            this.loaded = true;
            this.loadTime = System.currentTimeMillis();
        }
    }
}
