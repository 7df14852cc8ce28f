/*
 * Connects to Tapjoy, plays a rewarded video or opens an offer wall, and reports results back
 * through NativeMessageUtils as JSON messages. After a successful connect, a video placement is
 * created and prefetched, and showVideo plays it once it is ready. When the video closes, the
 * helper asks for the currency balance, spends all of it, and reports the spent amount as gems. A
 * new placement is then prefetched. mLastNativeMsg and mBalanceUse carry state across these
 * asynchronous callbacks, so showVideo or getCurrency must run before the balance and spend
 * replies they expect.
 */
package com.talvovex.heroesreborn.ads;

import android.app.Activity;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.talvovex.heroesreborn.R;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class TapjoyHelper implements AdInterface, TJPlacementListener, TJVideoListener, TJEarnedCurrencyListener, TJGetCurrencyBalanceListener, TJSpendCurrencyListener{
	private static final String TAG = "TapjoyHelper";
	private Activity 			mActivity;
	private TJPlacement			mPlacementDirectPlay;
	private TJPlacement			mPlacementOfferWall;
	private final String		NATIVE_MSG_SHOW_VIDEO = "showTapjoyVideo";
	private final String		NATIVE_MSG_GET_CURRENCY = "getTapjoyCurrency";
	/**
	 * Set only inside the connect callbacks, so it stays false until Tapjoy reports success. Every
	 * public action checks it first.
	 */
	private boolean 			mInitialized = false;	
	private final String 		mVideoAdPlacementName = "videoads";
	private final String 		mOfferwallPlacementName = "offer_wall";
	/**
	 * Holds the amount passed to spendCurrency until the spend reply reports it as Gem. It is
	 * reset to 0 after every outcome.
	 */
	private int 				mBalanceUse = 0;
	/**
	 * Name of the native message that the next balance or spend callback answers. It is empty
	 * until getCurrency or showVideo sets it.
	 */
	private String 				mLastNativeMsg = ""; 
	
	public TapjoyHelper (Activity activity) {
		mActivity = activity;
		Log.i(TAG, "TapjoyHelper constructed");
	}

	public void initialize() {
		if (!mInitialized) {
			String tapjoySdkkey = mActivity.getString(R.string.tapjoy_key);
			// No connect flags are set, so Tapjoy's defaults apply.
			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>(); 
			TJConnectListener connectListener = new TJConnectListener() 
			{	
				@Override
				public void onConnectSuccess() {
					Log.d(TAG, "Tapjoy connect success");
					mInitialized = true;
					// Qualified with TapjoyHelper.this because the anonymous listener has its own
					// onConnectSuccess; an unqualified call would recurse into itself.
					TapjoyHelper.this.onConnectSuccess();
				}
				@Override
				public void onConnectFailure() {
					Log.d(TAG, "Tapjoy connect failure");
					mInitialized = false;
					onConnectFail();
				}
			};
			Tapjoy.connect(mActivity, tapjoySdkkey, connectFlags, connectListener);
			Log.i(TAG, "TapjoyHelper initialized");
		}			
	}

	public boolean isInitialized() {
		return mInitialized;
	}
	
	public void onConnectSuccess(){
		// The video placement exists only after connecting. requestContent prefetches it so that
		// showVideo can test isContentReady.
		mPlacementDirectPlay = new TJPlacement(mActivity, mVideoAdPlacementName, this);		
		mPlacementDirectPlay.requestContent();		
		Tapjoy.setVideoListener(this);		
	}
	
	public void onConnectFail(){
		
	}
	
	public void getCurrency(){
		if (mInitialized) {
			mLastNativeMsg = NATIVE_MSG_GET_CURRENCY;
			// The balance reply spends the whole balance and reports it; see
			// onGetCurrencyBalanceResponse.
			Tapjoy.getCurrencyBalance(this);
		} else {
			Log.i(TAG, "TapjoyHelper is not initialzed");
		}
	}
	
	public void showVideo() {
		// The placement only exists once the connection has succeeded
		boolean bVideoAvailable = mPlacementDirectPlay != null && mPlacementDirectPlay.isContentAvailable() && mPlacementDirectPlay.isContentReady();
		if (mInitialized && bVideoAvailable) {
			mLastNativeMsg = NATIVE_MSG_SHOW_VIDEO;
			mPlacementDirectPlay.showContent();
		} else {
			// Joins two optional parts. For example, an initialized helper with no ready video
			// logs only "No direct play video to show".
			Log.i(TAG, (!bVideoAvailable ? "No direct play video to show" : "") + (!mInitialized ? ", TapjoyHelper not initialize" : ""));
			// Answers at once with AvailableVideo false, Status false and Gem 0.
			SendNativeMessage(NATIVE_MSG_SHOW_VIDEO, false, false, 0);
		}
	}
	
	public void showOfferWall() {
		if (mInitialized) {
			// A new offer-wall placement is created on each call. It is shown in onContentReady
			// after it loads, not here.
			mPlacementOfferWall = new TJPlacement(mActivity, mOfferwallPlacementName, this);
			mPlacementOfferWall.requestContent();
		} else {
			Log.i(TAG, "TapjoyHelper not initialize");
		}
	}
	
	@Override
	public void onActivityStart() {
		if (mInitialized) {
			Tapjoy.onActivityStart(mActivity);
		}
	}

	@Override
	public void onActivityStop() {
		if (mInitialized) {
			Tapjoy.onActivityStop(mActivity);
		}		
	}

	@Override
	public void onActivityPause() {
		
	}

	@Override
	public void onActivityResume() {
		
	}
	
	@Override
	public void onContentDismiss(TJPlacement placement) {
		if (placement == mPlacementDirectPlay) {
			Log.i(TAG, "Tapjoy direct play content did disappear");
			// The reward is settled through the balance query. A fresh placement is then requested
			// so the next showVideo can find ready content.
			Tapjoy.getCurrencyBalance(this);
			mPlacementDirectPlay = new TJPlacement(mActivity, mVideoAdPlacementName, this);			
			mPlacementDirectPlay.requestContent();
		} else if (placement == mPlacementOfferWall) {		
			Log.i(TAG, "onContentDismiss for placement " + placement.getName());
		}	
	}

	@Override
	public void onContentReady(TJPlacement placement) {
		Log.i(TAG, "onContentReady for placement " + placement.getName());
		// Video content is not shown automatically when ready; showVideo shows it on demand.
		if (placement == mPlacementDirectPlay) {
		} else if (placement == mPlacementOfferWall) {
			mPlacementOfferWall.showContent();
		}
	}

	@Override
	public void onContentShow(TJPlacement placement) {
		Log.i(TAG, "onContentShow for placement " + placement.getName());
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
		
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
		Log.d(TAG, "Tapjoy send event " + placement.getName() + " failed with error: " + error.message);
	}

	@Override
	public void onRequestSuccess(TJPlacement placement) {
		Log.d(TAG, "Tapjoy on request success " + placement.getName() + ", contentAvailable: " + placement.isContentAvailable() );
	}

	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
		
	}
		
	@Override 
	public void onVideoComplete() {
		Log.d(TAG, "onVideoComplete");
	}
	
	@Override
	public void onVideoError(int statusCode) {
		
	}

	@Override
	public void onVideoStart() { 
		Log.d(TAG, "onVideoStart");
	}

	@Override
	public void onEarnedCurrency(String currencyName, int amount) {
		
	}

	@Override
	public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
		Log.d(TAG, "onGetCurrencyBalanceResponse currencyName: "+ currencyName + "balance: " + balance);
		// Spends the whole balance. For example, a balance of 5 stores mBalanceUse = 5 and calls
		// spendCurrency(5); the spend reply then sends Gem 5 with Status true.
		if (balance > 0) {
			mBalanceUse = balance;
			Tapjoy.spendCurrency(balance, this);
		} else {
			mBalanceUse = 0;
			// With a zero balance, a show-video request is answered as shown with no reward. A
			// getCurrency request gets no reply here.
			if (mLastNativeMsg.equals(NATIVE_MSG_SHOW_VIDEO))
				SendNativeMessage(mLastNativeMsg, true, false, 0);
		}
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String error) {
		Log.d(TAG, "getCurrencyBalance error: " + error);
		// As with a zero balance, a show-video request is still answered: video shown, no reward.
		if (mLastNativeMsg.equals(NATIVE_MSG_SHOW_VIDEO))
			SendNativeMessage(mLastNativeMsg, true, false, 0);
	}

	@Override
	public void onSpendCurrencyResponse(String currencyName, int balance) {
		Log.d(TAG, "onSpendCurrencyResponse currencyName: "+ currencyName +", balance: " +balance);		
		// Replies under whichever message name showVideo or getCurrency last set, then clears the
		// pending amount.
		SendNativeMessage(mLastNativeMsg, true, true, mBalanceUse);
		mBalanceUse = 0;
	}

	@Override
	public void onSpendCurrencyResponseFailure(String error) {
		// A failed spend answers only a show-video request: video shown, no reward.
		mBalanceUse = 0;
		if (mLastNativeMsg.equals(NATIVE_MSG_SHOW_VIDEO))
			SendNativeMessage(mLastNativeMsg, true, false, 0);
	}

	/**
	 * Builds an AvailableVideo/Status/Gem payload and sends it under msgTo. Being static, it can
	 * also be called without an instance.
	 */
	public static void SendNativeMessage(String msgTo, boolean bAvailableVideo, boolean bStatus, int gem) {
		Log.d(TAG, "Send native message: " + msgTo);
		JSONObject jsonMsg = new JSONObject();
		try {
			jsonMsg.put("AvailableVideo", bAvailableVideo);
			jsonMsg.put("Status", bStatus);
			jsonMsg.put("Gem", gem);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NativeMessageUtils.sendMessage(msgTo, jsonMsg);
	}
}
