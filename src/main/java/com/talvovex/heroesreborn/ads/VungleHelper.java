/*
 * Plays incentivized Vungle videos and reports the result as "playVungleVideo" native messages.
 * initialize first checks the internet permission through AppPermissions. Only when it is granted
 * does it start the SDK, register this object for ad events, enable sound, and set mInitialized.
 * playVungleVideo either plays an ad or answers at once that none is available; after a view,
 * onVideoView reports whether it was completed. Pause and resume are passed to the SDK only after
 * it is initialized.
 */
package com.talvovex.heroesreborn.ads;

import android.app.Activity;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.talvovex.heroesreborn.AppPermissions;
import com.talvovex.heroesreborn.PermissionHelper;
import com.talvovex.heroesreborn.R;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import org.json.JSONException;
import org.json.JSONObject;

public class VungleHelper implements  AdInterface, EventListener{
	private final String TAG = "VungleHelper";
	private Activity mActivity = null;
	/**
	 * The singleton is fetched at construction, but init runs later inside the permission
	 * callback.
	 */
	private final VunglePub mVunglePub = VunglePub.getInstance();	
	private boolean	mInitialized = false;	
	
	public VungleHelper(Activity act)  {
		mActivity = act;
		Log.i(TAG, "VungleHelper constructed");
	}
	
	public void initialize() {
		if (!mInitialized) {
			String permission = PermissionHelper.getPermissionFromTypeId(PermissionHelper.kPermissionTypeId_INTERNET);
			String description = PermissionHelper.getPermissionDescriptionFromTypeId(PermissionHelper.kPermissionTypeId_INTERNET);
			AppPermissions.PermissionCheckListener listener = new AppPermissions.PermissionCheckListener() {
				@Override
				public void onPermissionCheckResult(String permission, AppPermissions.PermissionResult result) {
					// If permission is denied, mInitialized stays false, so playVungleVideo
					// answers "unavailable"; calling initialize again repeats the check.
					if (result == AppPermissions.PermissionResult.GRANTED) {
						String appId = mActivity.getString(R.string.vungle_app_id);
						mVunglePub.init(mActivity, appId);		
						// Registers this object so that onVideoView and the other ad events reach
						// it.
						mVunglePub.setEventListeners(VungleHelper.this);
						AdConfig globalAdConfig = mVunglePub.getGlobalAdConfig();
						// This is a global setting. The per-play options are set separately in
						// playVungleVideo.
						globalAdConfig.setSoundEnabled(true);
						mInitialized = true;
						Log.i(TAG, "VungleHelper initialized");
					} else {
						Log.e(TAG, "VungleHelper is NOT initialize because permission denied");
					}
				}
			};
			AppPermissions.getInstance().checkPermission(mActivity, permission, description, listener);			
		}
	}
	
	public boolean isInitialized() {
		return mInitialized;
	}
	
	public void playVungleVideo() {
		if (mInitialized
				&& mVunglePub.isAdPlayable()) {
			AdConfig overrideConfig = new AdConfig(); 
			// The override config marks only this play as rewarded.
			overrideConfig.setIncentivized(true); 
			mVunglePub.playAd(overrideConfig);

		} else {      
			Log.i(TAG, (!mVunglePub.isAdPlayable() ? "Vungle is not playable" : "") + (!mInitialized ? ", VungleHelper not initialize" : ""));			  			
			// Answers at once with no video available and not completed.
			SendToNative(false, false); 	
		}		
	}
   
	@Override
	public void onActivityStart() {
	}

	@Override
	public void onActivityStop() {
		
	}

	@Override
	public void onActivityPause() {
		if(mInitialized) {
			mVunglePub.onPause();
		}
	}

	@Override
	public void onActivityResume() {
		if(mInitialized) {
			mVunglePub.onResume();
		}
	}
	
	@Override
	public void onAdStart() {
		Log.d(TAG, "Vungle play an ad");
	}

	@Override
	public void onAdEnd(boolean wasCallToActionClicked) {	
		Log.d(TAG, "Vungle stop ad, wasCallToActionClicked = "+ wasCallToActionClicked);		
	}

	@Override
	public void onAdPlayableChanged(boolean isAdPlayable) {
		
	}

	@Override
	public void onAdUnavailable(String reason) {
		Log.d(TAG, "No ad available: " + reason);
	}

	@Override
	public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
		Log.d(TAG, "isCompleteVideo " + isCompletedView + ", watchedMilis " + watchedMillis + ", videoDurstionMilis " + videoDurationMillis);
		// A partial view sends AvailableVideo true with Status false; a full view sends both as
		// true.
		SendToNative(true, isCompletedView);
	}	
	
	/**
	 * Always sends under the fixed name "playVungleVideo" and has no gem field, unlike the Tapjoy
	 * reply.
	 */
	public static void SendToNative(boolean bAvailableVideo, boolean bCompleteVideo) {
		JSONObject jsonMsg = new JSONObject();			
		try {
			jsonMsg.put("AvailableVideo", bAvailableVideo);
			jsonMsg.put("Status", bCompleteVideo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NativeMessageUtils.sendMessage("playVungleVideo", jsonMsg); 
	}
}
