/*
 * Manages Google Mobile Ads for the game: initialize builds a banner pinned bottom-right that
 * starts hidden inside the given content view, plus two interstitials, one of them set up for
 * in-app purchase offers, and loads all three. The show and close methods only toggle the banner's
 * visibility or show an interstitial that has finished loading, and close listeners reload each
 * interstitial for its next use. Purchases offered through the purchase interstitial are checked
 * against the products the player already owns through the activity's IAP helper. A completed
 * purchase is parsed and forwarded to the native side as "iapBuyProductOnAds". Banner pause and
 * resume follow the activity lifecycle.
 */
package com.talvovex.heroesreborn.ads;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.talvovex.heroesreborn.AppActivity;
import com.talvovex.heroesreborn.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlayStorePurchaseListener so the purchase interstitial can ask this object whether a
 * SKU may be bought and can report the outcome to it.
 */
public class AdMobHelper
    implements PlayStorePurchaseListener
    , AdInterface
{
	private final String TAG = "AdMobHelper";
	
	/**
	 * Typed as AppActivity rather than Activity because isValidPurchase reaches its IAP helper.
	 */
	private AppActivity mActivity = null;
	
    private boolean mInitialized = false;
    
    /**
     * The banner is added to this view and later raised above its siblings by showBanner.
     */
    private ViewGroup mContentView = null;
    /**
     * All three ad objects stay null until initialize runs, which is why each public method checks
     * mInitialized first.
     */
    private AdView mBannerAd = null;
    private InterstitialAd mIapIntersAd = null;
    private InterstitialAd mIntersAd = null;
    
    public AdMobHelper(AppActivity activity, ViewGroup contentView)
    {
        mActivity = activity;
        mContentView = contentView;
        
        Log.i(TAG, "AdMobHelper constructed");
    }
    
    /**
     * Unlike the other helpers, this one needs no permission check and sets mInitialized
     * synchronously at its end.
     */
    public void initialize()
    {        
        if (!mInitialized)
        {
            String smallBannerId = mActivity.getString(R.string.admob_banner_ad_unit_id);
            String intersitialIAPId = mActivity.getString(R.string.admob_interstial_ad_iap_unit_id);
            String intersitialId = mActivity.getString(R.string.admob_interstial_ad_unit_id);
            
            mBannerAd = new AdView(mActivity);
            mBannerAd.setAdSize(AdSize.BANNER);
            mBannerAd.setAdUnitId(smallBannerId);
            
            // The banner is requested at once but kept GONE, so showBanner only has to make it
            // visible.
            mBannerAd.loadAd(new AdRequest.Builder().build());
            mBannerAd.setVisibility(View.GONE);
            
            // Added before its layout params are set; the params assigned just below replace
            // whatever addView gave it.
            mContentView.addView(mBannerAd);
            
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Pins the wrap-content banner to the bottom-right corner of the content view.
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            
            mBannerAd.setLayoutParams(params);
            
            mIapIntersAd = new InterstitialAd(mActivity);
            // Ties purchase offers shown by this interstitial to isValidPurchase and
            // onInAppPurchaseFinished below.
            mIapIntersAd.setPlayStorePurchaseParams(this, null);
            mIapIntersAd.setAdUnitId(intersitialIAPId);
                        
            mIapIntersAd.loadAd(new AdRequest.Builder().build());
            mIapIntersAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();
                    // An interstitial shows once, so the next one is loaded now.
                    mIapIntersAd.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    super.onAdFailedToLoad(errorCode);
                }                
            });

            mIntersAd = new InterstitialAd(mActivity);
            mIntersAd.setAdUnitId(intersitialId);

            mIntersAd.loadAd(new AdRequest.Builder().build());
            mIntersAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();
                    // Same reload as for the purchase interstitial, so after each close
                    // showInterstitial can find a fresh ad once it has loaded.
                    mIntersAd.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    super.onAdFailedToLoad(errorCode);
                }                
            });
            
            mInitialized = true;
            
            Log.i(TAG, "AdMobHelper initialized");
        }
    }
    
    /**
     * Makes the already requested banner visible and raises it above the other children of the
     * content view.
     */
    public void showBanner()
    {
        if (mInitialized)
        {
            mBannerAd.setVisibility(View.VISIBLE);
            mContentView.bringChildToFront(mBannerAd);
            
            Log.d(TAG, "showBanner");
        } else
        {
            Log.i(TAG, "AdMobHelper not initialize, cannot showBanner");
        }   
    }
    
    public void showIAPInterstitial()
    {
        if (mInitialized)
        {
            // If the ad has not finished loading, the call only logs and returns; nothing is sent
            // to the native side.
            boolean bLoaded = mIapIntersAd.isLoaded();
            if ( bLoaded )
                mIapIntersAd.show();
            
            Log.d(TAG, "showIAPInterstitial, loaded " + bLoaded);
        }
        else
        {
            Log.i(TAG, "AdMobHelper not initialize, cannot showIAPInterstitial");
        }
    }
    
    public void showInterstitial()
    {
        if (mInitialized)
        {
            boolean bLoaded = mIntersAd.isLoaded();
            if ( bLoaded )
                mIntersAd.show();
            
            Log.d(TAG, "showInterstitial, loaded " + bLoaded);
        }
        else
        {
            Log.i(TAG, "AdMobHelper not initialize, cannot showInterstitial");
        }
    }
    
    /**
     * Only hides the banner; the interstitials are untouched and the banner keeps its ad for the
     * next showBanner.
     */
    public void closeAds()
    {
        if (mInitialized)
        {
            mBannerAd.setVisibility(View.GONE);
        }
    }
    
    ////////////////////////////////////////////////////////////////////
    //  IMPLEMENTATION OF AdInterface
    ////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityStart()
    {
        
    }

    @Override
    public void onActivityStop()
    {
        
    }

    @Override
    public void onActivityResume()
    {
        // The null check is in addition to mInitialized; both guard the banner, which exists only
        // after initialize.
        if (mInitialized)
        {
            if (mBannerAd != null)
            {
                mBannerAd.resume();
            }
        }
    }

    @Override
    public void onActivityPause()
    {
        // pause ad view 
        if (mInitialized)
        {
            if (mBannerAd != null)
            {
                mBannerAd.pause();
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////
    //  IMPLEMENTATION OF PlayStorePurchaseListener
    ////////////////////////////////////////////////////////////////////
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    
    /**
     * Like the keys below, names a field of the purchase data JSON and is reused as the key in the
     * message sent to the native side.
     */
    private static final String KEY_ORDER_ID = "orderId";

    /** Key for the package name of the application that generated a purchase. */
    private static final String KEY_PACKAGE_NAME = "packageName";

    /** Key for the product ID of the purchased item. */
    private static final String KEY_PRODUCT_ID = "productId";
    
    /** Key for the developer payload that may have been passed in when the order was made. */
    private static final String KEY_DEVELOPER_PAYLOAD =
            "developerPayload";

    /** Key for the timestamp when the purchase was made. */
    private static final String KEY_PURCHASE_TIME = "purchaseTime";

    /** Key for the state of the purchase. */
    private static final String KEY_PURCHASE_STATE = "purchaseState";

    /** Key for the token of a purchase. */
    private static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    
    @Override
    public boolean isValidPurchase(String sku)
    {
        // Starts false, so a failed ownership lookup blocks the purchase.
        boolean isAllowed = false;
        try {
            // A SKU is allowed only when it is not among the owned products; if the owned list
            // contains it, false is returned and the purchase is refused.
            boolean found = mActivity.getIAPHelper().GetOwnedProducts().contains(sku);
            isAllowed = !found;
        } catch (RemoteException e) {
            Log.d(TAG, "Check valid sku failed");
            e.printStackTrace();
        }
        return isAllowed;
    }
    
    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult iapResult)
    {
        int resultCode = iapResult.getResultCode();
        String productId = iapResult.getProductId();
        // Activity.RESULT_OK is -1, which is separate from the billing response code 0 checked in
        // processPurchase.
        boolean bSuccess = resultCode == Activity.RESULT_OK;
        Log.d(TAG, "Purchase productId " + productId + " result " + (bSuccess ? "success" : "faild"));
        if (resultCode == Activity.RESULT_OK) {
            // The purchase intent carries the billing response code, which defaults to 0 (equal to
            // BILLING_RESPONSE_RESULT_OK) when the extra is missing, and carries the purchase JSON
            // under INAPP_PURCHASE_DATA.
            int responseCode = iapResult.getPurchaseData().getIntExtra(
                    "RESPONSE_CODE", 0);
            String purchaseData = iapResult.getPurchaseData().getStringExtra(
                    "INAPP_PURCHASE_DATA");
            Log.d(TAG, "Purchase response code: " + responseCode
                    + ", data: " + purchaseData);
            processPurchase(responseCode, purchaseData, iapResult);
        }       
    }
    
    private void processPurchase(int responseCode, String purchaseData,
            final InAppPurchaseResult iapResult)
    {
        // Needs both a zero response code and non-null purchase data; otherwise the result is
        // dropped without any message.
        if (responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null)
        {
            JSONObject jobj;
            try {
                jobj = new JSONObject(purchaseData);
                
                // finishPurchase runs before the fields are read, so a purchase whose JSON lacks
                // one of the keys is still finished but sends no native message, because the
                // failing getter throws into the catch.
                iapResult.finishPurchase();
                
                Log.d(TAG, purchaseData);   
                
                String orderid = jobj.getString(KEY_ORDER_ID);
                String productId = jobj.getString(KEY_PRODUCT_ID);
                String packageName = jobj.getString(KEY_PACKAGE_NAME);
                // read only to require the key to be present
                jobj.getString(KEY_DEVELOPER_PAYLOAD);
                long purchaseTime = jobj.getLong(KEY_PURCHASE_TIME);
                int purchaseState = jobj.getInt(KEY_PURCHASE_STATE);
                String puchaseToken = jobj.getString(KEY_PURCHASE_TOKEN);
                                
                JSONObject jObjR = new JSONObject();
                // Status true with an empty Error and ErrorCode 0 marks success; this success path
                // is the only place the message is sent.
                jObjR.put("Status",true);                
                jObjR.put("Error", "");
                jObjR.put("ErrorCode", 0);

                jObjR.put(KEY_PACKAGE_NAME, packageName);
                jObjR.put(KEY_ORDER_ID,orderid);
                jObjR.put(KEY_PRODUCT_ID,productId);
                // Time and state are sent as strings, so a purchaseTime of 1500 becomes "1500".
                jObjR.put(KEY_PURCHASE_TIME, purchaseTime + "");
                jObjR.put(KEY_PURCHASE_STATE, purchaseState + "");
                jObjR.put(KEY_PURCHASE_TOKEN, puchaseToken);
                
                NativeMessageUtils.sendMessage("iapBuyProductOnAds", jObjR);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
