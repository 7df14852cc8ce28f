// Stand-in for the Pokkt SDK: settings kept in SharedPreferences.
package com.app.pokktsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String KEY_PACKAGE_INSTALL = "package_install";
    private static Settings sInstance;

    private final Context mApp;
    private final SharedPreferences mPrefs;

    private Settings(Context app) {
        mApp = app;
        mPrefs = app.getSharedPreferences("pokkt_settings", Context.MODE_PRIVATE);
    }

    /** One instance per application object. */
    public static synchronized Settings getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new Settings(app);
        }
        return sInstance;
    }

    /** The package of an offer the user went to install, or "". */
    public String getPakcage_install() {
        return mPrefs.getString(KEY_PACKAGE_INSTALL, "");
    }

    public void setPakcage_install(String packageName) {
        mPrefs.edit().putString(KEY_PACKAGE_INSTALL, packageName).apply();
    }
}
