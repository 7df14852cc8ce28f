// Stand-in for the Tapjoy SDK: connect succeeds; the currency balance lives in memory.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public final class Tapjoy {
    private static final String TAG = "Tapjoy";
    private static final String CURRENCY = "gems";
    private static boolean sConnected;
    private static int sBalance;
    static TJVideoListener sVideoListener;

    private Tapjoy() {
    }

    /** The user's balance on the (absent) server; starts at 0, set by a test. */
    public static void setCurrencyBalance(int balance) {
        sBalance = balance;
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        Log.i(TAG, "connecting with key " + sdkKey);
        // Always succeeds and ignores the key and flags, whereas the Tapjoy SDK can call
        // onConnectFailure.
        post(() -> {
            sConnected = true;
            listener.onConnectSuccess();
        });
    }

    public static void setVideoListener(TJVideoListener listener) {
        sVideoListener = listener;
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        int balance = sBalance;
        post(() -> listener.onGetCurrencyBalanceResponse(CURRENCY, balance));
    }

    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        // The balance is checked and deducted locally at once; the Tapjoy SDK asks its server.
        if (amount > sBalance) {
            post(() -> listener.onSpendCurrencyResponseFailure("Balance too low"));
            return;
        }
        sBalance -= amount;
        int balance = sBalance;
        post(() -> listener.onSpendCurrencyResponse(CURRENCY, balance));
    }

    static boolean isConnected() {
        return sConnected;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
