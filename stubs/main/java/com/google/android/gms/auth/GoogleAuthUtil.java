// Stand-in for Google Play services: OAuth tokens are the ones AccountManager holds for the account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** Token stored under the scope as token type; none yet means the user must consent. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String token = AccountManager.get(context)
                .peekAuthToken(new Account(accountName, "com.google"), scope);
        if (token == null) {
            Intent consent = new Intent("com.google.android.gms.auth.CONSENT")
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                    .putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return token;
    }
}
