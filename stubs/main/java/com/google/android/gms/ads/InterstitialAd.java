// Stand-in for AdMob: a full-screen ad that loads at once and opens then closes when shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private PlayStorePurchaseListener purchaseListener;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setPlayStorePurchaseParams(PlayStorePurchaseListener listener, String publicKey) {
        purchaseListener = listener;
    }

    /**
     * Never fails here, unlike a real request, which may report onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        main.post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Opens and closes at once with nothing on screen; a real ad stays up until the user dismisses
     * it.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = true;
        Log.i(TAG, "interstitial shown " + adUnitId);
        main.post(() -> {
            if (listener != null) {
                listener.onAdOpened();
            }
        });
        main.post(() -> {
            showing = false;
            if (listener != null) {
                listener.onAdClosed();
            }
        });
    }

    /** Plays the player tapping "buy" in a showing purchase ad (before its close is delivered). */
    public void purchase(String sku, int resultCode, Intent purchaseData) {
        if (!showing || purchaseListener == null) {
            Log.i(TAG, "no purchase ad showing " + adUnitId);
            return;
        }
        if (purchaseListener.isValidPurchase(sku)) {
            purchaseListener.onInAppPurchaseFinished(
                    new InAppPurchaseResult(resultCode, sku, purchaseData));
        }
    }
}
