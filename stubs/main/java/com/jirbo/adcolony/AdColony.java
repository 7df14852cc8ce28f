// Stand-in for the AdColony SDK: keeps the configured zones in memory; every zone has a video.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public final class AdColony {
    private static final String TAG = "AdColony";
    private static List<String> sZones;

    private AdColony() {
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        sZones = Arrays.asList(zoneIds.clone());
        Log.i(TAG, "configured app " + appId + " with zones " + sZones);
    }

    /** Posts one availability change per configured zone. */
    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        if (sZones == null) {
            return;
        }
        for (String zone : sZones) {
            // Every configured zone is reported available with no ad fetched, whereas the AdColony
            // SDK reports actual fill.
            post(() -> listener.onAdColonyAdAvailabilityChange(true, zone));
        }
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }

    static boolean hasZone(String zone) {
        return sZones != null && sZones.contains(zone);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
