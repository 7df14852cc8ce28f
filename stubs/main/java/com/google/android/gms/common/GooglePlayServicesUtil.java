// Stand-in for Google Play services: availability is whether the Play services package is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Presence of the package alone gives SUCCESS here, whereas Play services also returns
            // update-required, disabled or invalid codes for an installed package.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int code) {
        return code == ConnectionResult.SERVICE_MISSING
                || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || code == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        String msg;
        switch (code) {
            case ConnectionResult.SERVICE_MISSING: msg = "Google Play services is not installed."; break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: msg = "Google Play services must be updated."; break;
            case ConnectionResult.SERVICE_DISABLED: msg = "Google Play services is disabled."; break;
            case ConnectionResult.SIGN_IN_REQUIRED: msg = "Sign in to a Google account first."; break;
            default: msg = "Google Play services error " + code + ".";
        }
        return new AlertDialog.Builder(activity).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
