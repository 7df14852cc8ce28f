// Stand-in for AdMob: a banner view that shows nothing and logs its requests.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Only logs here; the real AdView fetches and shows a banner.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "banner load " + adUnitId + " " + adSize);
    }

    public void resume() {
    }

    public void pause() {
    }
}
