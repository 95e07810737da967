// Stand-in for the legacy AdMob SDK (com.google.ads): a plain, empty view group that shows no ad.
// Every request is answered "no fill" to the listener; nothing is fetched from any network.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private AdListener listener;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        // No ad ever arrives, so the view takes no room and the app's own banner shows instead.
        setVisibility(GONE);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
        }
    }
}
