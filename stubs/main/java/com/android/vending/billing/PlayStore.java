// Stand-in for the Play Store billing service: an in-memory store that takes no money.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    private static final String TAG = "PlayStore";
    private static final String CODE = "RESPONSE_CODE";

    private final Context context;
    private final Random random = new Random();
    /** sku -> details JSON. */
    private final Map<String, String> products = new LinkedHashMap<>();
    /** purchase token -> {sku, purchase JSON}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public PlayStore(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String price, long priceMicros, String currency, String title) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", price).put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currency).put("title", title)
                    .put("description", title).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The player pays on the buy screen: records the purchase and returns the screen's result data. */
    public Intent pay(Intent buyScreenIntent) {
        String sku = buyScreenIntent.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                    .put("packageName", buyScreenIntent.getStringExtra("packageName"))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", buyScreenIntent.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        owned.put(token, new String[] {sku, data});
        Log.i(TAG, "paid " + sku);
        return new Intent().putExtra(CODE, 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        int code = check(apiVersion, type);
        if (code == 0 && !products.containsKey(sku)) {
            code = 4;
        } else if (code == 0 && isOwned(sku)) {
            code = 7;
        } else if (code == 0) {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("packageName", packageName)
                    .putExtra("developerPayload", developerPayload);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        result.putInt(CODE, code);
        return result;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        int code = check(apiVersion, type);
        if (code == 0) {
            ArrayList<String> details = new ArrayList<>();
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(id)) {
                    details.add(products.get(id));
                }
            }
            result.putStringArrayList("DETAILS_LIST", details);
        }
        result.putInt(CODE, code);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) {
            return 3;
        }
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        int code = check(apiVersion, type);
        if (code == 0) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(sign(purchase[1]));
            }
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            // All purchases come back in one page with a null continuation token, whereas the Play
            // service can split a long list across calls with this token.
            result.putString("INAPP_CONTINUATION_TOKEN", null);
        }
        result.putInt(CODE, code);
        return result;
    }

    private static int check(int apiVersion, String type) {
        // Only the type "inapp" is accepted, so "subs" gets 3 here, although Play's billing API 3
        // also serves subscriptions.
        return apiVersion < 3 || !"inapp".equals(type) ? 3 : 0;
    }

    private boolean isOwned(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /** No real key: the "signature" is a base64 SHA-256 of the data. */
    private static String sign(String data) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
