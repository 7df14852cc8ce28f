// Stand-in for Google Play services: the Google+ API, answered from the device's Google account.
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    private static final String TAG = "Plus";
    public static final Api API = new Api();

    private Plus() {
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        public static String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
            Log.i(TAG, "clearDefaultAccount");
        }

        public static void revokeAccessAndDisconnect(GoogleApiClient client) {
            Log.i(TAG, "revokeAccessAndDisconnect");
            client.disconnect();
        }
    }

    public static final class PeopleApi {
        private PeopleApi() {
        }

        /** The current person, or null when not connected or no account. */
        public static Person getCurrentPerson(GoogleApiClient client) {
            String name = client.isConnected() ? client.getAccountName() : null;
            return name == null ? null : new Person(name);
        }
    }
}
