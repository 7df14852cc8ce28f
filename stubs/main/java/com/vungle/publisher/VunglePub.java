// Stand-in for the Vungle SDK: an ad is playable once initialised and plays to the end at once.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VunglePub {
    private static final String TAG = "VunglePub";
    private static final int VIDEO_MILLIS = 15000;
    private static final VunglePub INSTANCE = new VunglePub();

    private final AdConfig mGlobalAdConfig = new AdConfig();
    private EventListener[] mListeners = new EventListener[0];
    private boolean mInitialized;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        mInitialized = true;
        Log.i(TAG, "initialised app " + appId);
    }

    public void setEventListeners(EventListener... listeners) {
        mListeners = listeners.clone();
    }

    public AdConfig getGlobalAdConfig() {
        return mGlobalAdConfig;
    }

    public boolean isAdPlayable() {
        // True as soon as init runs, whereas the Vungle SDK reports playable only once an ad is
        // downloaded.
        return mInitialized;
    }

    /** Posts start, a completed view and end to each listener; onAdUnavailable when not playable. */
    public void playAd(AdConfig config) {
        // The config argument is ignored.
        EventListener[] listeners = mListeners;
        boolean playable = isAdPlayable();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (EventListener l : listeners) {
                if (!playable) {
                    l.onAdUnavailable("not initialised");
                    continue;
                }
                l.onAdStart();
                l.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                l.onAdEnd(false);
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
