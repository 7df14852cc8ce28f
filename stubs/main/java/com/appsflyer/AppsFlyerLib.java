// Stand-in for the AppsFlyer SDK: tracking calls are only logged.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
        Log.i(TAG, "startTracking " + application.getPackageName() + " devKey " + devKey);
    }

    public void onActivityResume(Activity activity) {
        log("onActivityResume " + activity.getLocalClassName());
    }

    public void onActivityPause(Activity activity) {
        log("onActivityPause " + activity.getLocalClassName());
    }

    /**
     * Events are only logged here, whereas the real SDK reports them to AppsFlyer's servers.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        log("trackEvent " + eventName + " " + eventValues);
    }

    private void log(String message) {
        Log.i(TAG, devKey == null ? "not started, not tracked: " + message : message);
    }
}
