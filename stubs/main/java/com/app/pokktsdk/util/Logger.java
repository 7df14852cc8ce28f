// Stand-in for the Pokkt SDK: logging helper.
package com.app.pokktsdk.util;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Pokkt";

    private Logger() {
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void printStackTrace(String message, Exception e) {
        Log.e(TAG, message, e);
    }
}
