// Stand-in for the Pokkt SDK: a cached video plays to the end at once; the offer wall has no offers.
package com.app.pokktsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.app.pokktsdk.delegates.OfferwallCampaignDelegate;
import com.app.pokktsdk.delegates.VideoCampaignDelegate;
import com.app.pokktsdk.model.VideoResponse;

import java.util.UUID;

public final class PokktManager {
    private static final String TAG = "PokktManager";
    private static VideoCampaignDelegate sVideoDelegate;
    private static OfferwallCampaignDelegate sOfferwallDelegate;
    private static boolean sCached;
    private static String sCoinsPerVideo = "0";
    private static int sPendingCoins;

    private PokktManager() {
    }

    /** Coins a watched video grants, as a decimal string; starts at "0", set by a test. */
    public static void setCoinsPerVideo(String coins) {
        sCoinsPerVideo = coins;
    }

    /** Offer-wall coins waiting for the user; starts at 0, set by a test. */
    public static void setPendingCoins(int coins) {
        sPendingCoins = coins;
    }

    public static void setVideoCampaignDelegate(VideoCampaignDelegate delegate) {
        sVideoDelegate = delegate;
    }

    public static void setOfferwallCampaignDelegate(OfferwallCampaignDelegate delegate) {
        sOfferwallDelegate = delegate;
    }

    public static void initPokkt(Activity activity, PokktConfig config) {
        if (config.mAutoCacheVideo) {
            cacheVideoCampaign(activity, config);
        }
    }

    public static boolean isVideoAvailable() {
        return sCached;
    }

    /** The video is cached when onDownloadCompleted is delivered. */
    public static void cacheVideoCampaign(Activity activity, PokktConfig config) {
        post(() -> {
            sCached = true;
            if (sVideoDelegate != null) {
                sVideoDelegate.onDownloadCompleted(Float.parseFloat(sCoinsPerVideo));
            }
        });
    }

    public static void playVideoCampaign(Activity activity, PokktConfig config) {
        if (!sCached) {
            Log.w(TAG, "no video cached");
            return;
        }
        sCached = false;
        VideoResponse response = new VideoResponse(sCoinsPerVideo, UUID.randomUUID().toString());
        post(() -> {
            VideoCampaignDelegate d = sVideoDelegate;
            if (d != null) {
                d.onVideoDisplayed();
                d.onVideoCompleted();
                d.onVideoGratified(response);
                d.onVideoClosed(false);
            }
        });
    }

    public static void getCoins(Activity activity, PokktConfig config) {
        post(() -> {
            if (sOfferwallDelegate != null) {
                sOfferwallDelegate.onOfferwallCampaignCheck(activity, false);
            }
        });
    }

    public static void startSession(Activity activity, PokktConfig config) {
    }

    public static void endSession() {
    }

    /** Delivers and clears the pending coins; -1 means none. */
    public static void getPendingCoins(Activity activity) {
        int coins = sPendingCoins > 0 ? sPendingCoins : -1;
        sPendingCoins = 0;
        post(() -> {
            if (sOfferwallDelegate != null) {
                sOfferwallDelegate.earnedCoins(coins);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
