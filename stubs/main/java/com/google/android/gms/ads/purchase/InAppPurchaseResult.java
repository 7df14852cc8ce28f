// Stand-in for AdMob: the outcome of a purchase made from an ad.
package com.google.android.gms.ads.purchase;

import android.content.Intent;
import android.util.Log;

public class InAppPurchaseResult {
    private final int resultCode;
    private final String productId;
    private final Intent purchaseData;

    public InAppPurchaseResult(int resultCode, String productId, Intent purchaseData) {
        this.resultCode = resultCode;
        this.productId = productId;
        this.purchaseData = purchaseData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getProductId() {
        return productId;
    }

    public Intent getPurchaseData() {
        return purchaseData;
    }

    /**
     * This stub's finishPurchase only logs the product id, whereas AdMob's reports the finished
     * purchase to the SDK.
     */
    public void finishPurchase() {
        Log.i("InAppPurchaseResult", "finishPurchase " + productId);
    }
}
