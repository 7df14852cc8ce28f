// Stand-in for AdMob: the app's side of purchases made from an ad.
package com.google.android.gms.ads.purchase;

public interface PlayStorePurchaseListener {
    boolean isValidPurchase(String sku);

    void onInAppPurchaseFinished(InAppPurchaseResult result);
}
