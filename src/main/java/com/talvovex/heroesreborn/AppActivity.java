/*
 * Hosts the Cocos2d-x game view and connects the native game to Android services. onCreateView
 * builds the GL surface, creates the sign-in, game-service, Facebook, notification, ad, purchase
 * and attribution helpers, and registers the five ad helpers in mAdInterfaces so lifecycle
 * callbacks can be forwarded to them in a loop. Public methods with the (JSONObject parameters,
 * String methodName) signature read their input from the JSON object, and several reply through
 * NativeMessageUtils.sendMessage. Static fields gather crash-report data that onNativeCrashed
 * passes to CrashHandler. Most ad, analytics and purchase calls run only when the provider type is
 * Talvovex.
 */
package com.talvovex.heroesreborn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.talvovex.heroesreborn.ads.AdColonyHelper;
import com.talvovex.heroesreborn.ads.AdInterface;
import com.talvovex.heroesreborn.ads.AdMobHelper;
import com.talvovex.heroesreborn.ads.PokktHelper;
import com.talvovex.heroesreborn.ads.TapjoyHelper;
import com.talvovex.heroesreborn.ads.VungleHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "AppActivity";

    /**
     * Set at the end of onCreateView; while it is null, onNativeCrashed launches nothing.
     */
    public static Activity pInstance = null;
	private Tracker mAppTracker = null;

	private GGHelper gghelper = null;
	private GGService ggservice = null;
	private FBHelper fbhelper = null;
	private NotificationHelper notificationHelper = null;
	private AdMobHelper mAdModHelper = null;
	private AdColonyHelper mAdColonyHelper = null;
	private VungleHelper mVungleHelper = null;
	private PokktHelper mPokktHelper = null;
	private TapjoyHelper mTapjoyHelper = null;
	private IAPHelper mIAPHelper = null;
	private AppsFlyerHelper mAppsFlyerHelper = null;

	private Provider mProvider;
	/**
	 * Holds the ad helpers in the order onCreateView adds them, which is the order every lifecycle
	 * loop below calls them.
	 */
	private final ArrayList<AdInterface> mAdInterfaces = new ArrayList<AdInterface>();

	/**
	 * Written by the background thread started in onCreate and read by getDeviceID; set to "" if
	 * the lookup throws.
	 */
	private String mAndroidId = null;
	private String mAdversitingId = null;
	/**
	 * Filled lazily by getDeviceID, and only below Android 6.0.
	 */
	private String mDeviceId = null;
	private boolean mAdvertisingLimitTrackngEnable = false;

	/**
	 * onActivityResult routes results by these codes; a code missing from its switch falls through
	 * to the Facebook helper.
	 */
	public static final int ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN = 100;
	public static final int ACTIVITY_REQUEST_CODE_AUTH           = 102;
	public static final int ACTIVITY_REQUEST_CODE_IAP            = 101;
	public static final int ACTIVITY_REQUEST_CODE_LOEADER_BOARD  = 103;
	public static final int ACTIVITY_REQUEST_CODE_ACHIVEMENT  	 = 104;
	public static final int ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN_GM  = 105;
	public static final int ACTIVITY_REQUEST_CODE_GO_TO_APP_SETTINGS = 106;

	/**
	 * These statics outlive any single activity instance, so onNativeCrashed can read them from a
	 * static context.
	 */
	private static String userID = "";
	private static String appVersion = "";
	private static String mDeviceName = "";
	private static String sTimeStart = "";
	private static String sTimeStop = "";
	private static int	  sMaxStageId = 0;
	/**
	 * Largest obscured height seen so far, starting at 128; firstTime marks the first handled
	 * keyboard request.
	 */
	private int keyboardHeight = 128;
	private boolean firstTime = true;
	private boolean mIsRootedDevice = false;

	public AppActivity() {
		Log.i(TAG, "AppActivity constructed");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"AppActivity onCreate");
		// Recorded first so the crash report can show how long the session ran.
		sTimeStart = TimeStamp.getLocalDateNowFullString();
		//Get advertisingId
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingInfo(AppActivity.this);
					mAdversitingId = adInfo.getId();
					mAdvertisingLimitTrackngEnable = adInfo.isLimitAdTrackingEnabled();
				} catch (Exception e) {
					e.printStackTrace();
					mAdversitingId = "";
				}
				Log.i(TAG, "AdversitingId: "+mAdversitingId);
			}
		}).start();

		// Settings.Secure.getString may return null, so the value is normalized to "" before it is
		// logged or sent.
		mAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (mAndroidId == null) {
			mAndroidId = "";
		}
		Log.i(TAG, "AndroidId: "+mAndroidId);

		mDeviceName = android.os.Build.MODEL;

		// Attach layout listener for handle keyboard by layout
		final View activityRootView = findViewById(android.R.id.content);
		// Runs on every layout pass, so the keyboard height is re-measured whenever the visible
		// frame changes.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					activityRootView.getWindowVisibleDisplayFrame(r);
					// Example: a root view 1920 px tall with a visible frame from 0 to 1100 gives
					// 820, which is above 128, so keyboardHeight becomes 820; it only ever grows.
					int heightDiff = activityRootView.getHeight() - (r.bottom - r.top);
					if(heightDiff > keyboardHeight) {
						keyboardHeight = heightDiff;
					}
					boolean bNeedHandle = getGLSurfaceView().isKeyboardHandling();
					boolean bNeedShowed = getGLSurfaceView().isNeedShowKeyboard();
					if(bNeedHandle) {

						int height = 0;
						// On the first handled request, if no height above 128 has been seen, half
						// the root height is used (1920 gives 960); otherwise 0 is passed. Later
						// requests use the stored keyboardHeight.
						if(firstTime) {
							if (keyboardHeight <= 128) {
								height = activityRootView.getHeight() / 2;
							}
							firstTime = false;
						}
						else{
							height = keyboardHeight;
						}

						if(bNeedShowed) {
							Log.d(TAG, "showSoftInput:" + height);
							getGLSurfaceView().getCocos2dxRenderer().handleKeyboardShow(height);
						} else {
							Log.d(TAG, "hideSoftInput" + height);
							getGLSurfaceView().getCocos2dxRenderer().handleKeyboardHide();
						}

						// Clearing both flags means each show or hide request from the GL view is
						// handled once, not on every later layout pass.
						getGLSurfaceView().setKeyboardHandling(false);
						getGLSurfaceView().setNeedShowKeyboard(false);
					}
				}
			});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both branches are empty, so a hardware keyboard change does nothing beyond the
		// superclass handling.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView(){
		Log.i(TAG,"AppActivity Cocos2dxGLSurfaceView::onCreateView");

		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Create a stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		glSurfaceView.setKeepScreenOn(true);

		// onStart, onStop, onResume, onPause and onDestroy dereference these helpers without null
		// checks, so they must exist before those callbacks run.
		PermissionHelper.init(this);
		mProvider = new Provider(this);
		gghelper = new GGHelper(this);
		ggservice = new GGService(this);
		fbhelper = new FBHelper(this);
		notificationHelper = new NotificationHelper(this);
		notificationHelper.clearAllNotifications();
		mAdModHelper = new AdMobHelper(this,mFrameLayout);
		mAdColonyHelper = new AdColonyHelper(this);
		mVungleHelper = new VungleHelper(this);
		mPokktHelper = new PokktHelper(this);
		mTapjoyHelper = new TapjoyHelper(this);
		// Five helpers are added here; removing one from this list stops it from receiving
		// lifecycle calls.
		mAdInterfaces.add(mAdModHelper);
		mAdInterfaces.add(mAdColonyHelper);
		mAdInterfaces.add(mVungleHelper);
		mAdInterfaces.add(mPokktHelper);
		mAdInterfaces.add(mTapjoyHelper);
		mIAPHelper = new IAPHelper(this);
		mIAPHelper.onActivityCreate();
		mAppsFlyerHelper = new AppsFlyerHelper(this);

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.getLogger().setLogLevel(0);
		// The tracker id comes from the provider, and this tracker is the one logAppView and
		// logAppEvent send hits through.
		mAppTracker = analytics.newTracker(mProvider.getGoogleAnalyticsId());
		mAppTracker.enableAdvertisingIdCollection(true);

		// Init NativeMessage
		NativeMessageUtils.init(this);

		// Call Initialize in Java thread
		gghelper.initialize();
		ggservice.initialize();
		mAdModHelper.initialize();
		mAdColonyHelper.initialize();
		mPokktHelper.initialize();
		mTapjoyHelper.initialize();
		mVungleHelper.initialize();

		// The root check runs once, and its result is reported later by getDeviceID under
		// "isRooted".
		mIsRootedDevice = isRootedDevice();

		// Assigned last, so onNativeCrashed only sees an instance whose helpers are all built.
		pInstance = this;

		return glSurfaceView;
	}
	
	/**
	 * Stamps the stop time, prints a Java stack trace, and, when an activity instance exists,
	 * starts CrashHandler with the dump and the collected session data as extras.
	 */
	public static void onNativeCrashed(String dump) {
		sTimeStop = TimeStamp.getLocalDateNowFullString();
		new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace();

		String sTitle;
		if (pInstance != null) {
			// The title is read from the application's label resource.
			sTitle = pInstance.getString(pInstance.getApplicationInfo().labelRes);
			Intent intent = new Intent(pInstance, CrashHandler.class);
			intent.putExtra("dumpLog", dump);
			intent.putExtra("dumpTitle", sTitle);
			intent.putExtra("userID", userID);
			intent.putExtra("appVersion", appVersion);
			intent.putExtra("deviceName", mDeviceName);
			intent.putExtra("timeStart", sTimeStart);
			intent.putExtra("timeStop", sTimeStop);
			// Concatenating with "" turns the int into a String extra, so the receiver must read
			// it as a String.
			intent.putExtra("MaxStageId", "" + sMaxStageId);
			pInstance.startActivity(intent);
		}
	}

	/**
	 * Synchronized so the tracker reference is read under the activity's lock.
	 */
	private synchronized Tracker getAppTracker() {
		return mAppTracker;
	}

	//--------IAP-----------
	@SuppressWarnings("unused")
	public IAPHelper getIAPHelper() {
		return mIAPHelper;
	}


	@Override
	protected void onStart() {
		Log.i(TAG,"AppActivity:onStart()");
		super.onStart();

		gghelper.connect();
		ggservice.connect();
		NotificationHelper.setActive(true);

		// Ad helpers are started here for every provider type, while stop, resume and pause reach
		// them only for the Talvovex provider.
		for (AdInterface adInterface : mAdInterfaces) {
			adInterface.onActivityStart();
		}
	}

	@Override
	protected void onStop() {
		Log.i(TAG,"AppActivity:onStop()");
		gghelper.disconnect();
		ggservice.disconnect();
		NotificationHelper.setActive(false);

		// Helpers are disconnected before super.onStop runs.
		if(mProvider.GetType() == ProviderType.Talvovex) {
			for (AdInterface adInterface : mAdInterfaces) {
				adInterface.onActivityStop();
			}
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		fbhelper.onResume();
		notificationHelper.clearAllNotifications();
		NotificationHelper.setActive(true);

		if(mProvider.GetType() == ProviderType.Talvovex) {
			// AppsFlyer resume and pause are forwarded only for the Talvovex provider, alongside
			// the ad helpers.
			mAppsFlyerHelper.onActivityResume();
			for (AdInterface adInterface : mAdInterfaces) {
				adInterface.onActivityResume();
			}
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		fbhelper.onPause();
		NotificationHelper.setActive(false);

		if(mProvider.GetType() == ProviderType.Talvovex) {
			mAppsFlyerHelper.onActivityPause();

			for (AdInterface adInterface : mAdInterfaces) {
				adInterface.onActivityPause();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		NotificationHelper.setActive(false);
		mIAPHelper.onActivityDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Google sign-in and auth go to gghelper, purchases to mIAPHelper, leaderboard,
		// achievement and game-service sign-in to ggservice, and the settings screen to
		// AppPermissions.
		switch (requestCode) {
			case ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN:
			case ACTIVITY_REQUEST_CODE_AUTH: {
				gghelper.onActivityResult(requestCode, resultCode, data);
				break;
			}
			// For GooglePlayIAP
			case ACTIVITY_REQUEST_CODE_IAP: {
				mIAPHelper.onActivityResult(requestCode, resultCode, data);
				break;
			}
			case ACTIVITY_REQUEST_CODE_LOEADER_BOARD:
			case ACTIVITY_REQUEST_CODE_ACHIVEMENT:
			case ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN_GM: {
				ggservice.onActivityResult(requestCode, resultCode, data);
				break;
			}
			case ACTIVITY_REQUEST_CODE_GO_TO_APP_SETTINGS: {
				AppPermissions.getInstance().handleGotoAppSettingsResult(this, requestCode, data);
				break;
			}
			default: {
				// Any code not matched above is treated as a Facebook request.
				Log.i(TAG, "requestCode for fb"+requestCode);
				fbhelper.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// System UI is hidden again each time the window regains focus.
		if (hasFocus){
			hideSystemUI();
        }
	}
	
	//----------------------------------------------

	//Handler the request permission result call back.
	@Override
	public void onRequestPermissionsResult(int requestCode,
											 String[] permissions,
											 int[] grantResults) {
		AppPermissions.getInstance().handleRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	//----------------------------------------------

	private String getPhoneDeviceId() {
		// Asks TelephonyManager for the device id; any exception, for example a missing
		// permission, is only logged.
		String id = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			id = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e);
		}

		// When no telephony id is available, Build.SERIAL is used instead.
		if (id == null) {
			id = android.os.Build.SERIAL;
		}
		Log.i(TAG, "PhoneDeviceId: " + id);

		return id;
	}

	/**
	 * Builds one JSON reply with the advertising id, a device id, the model name, the API level,
	 * the locale country and the root flag, and sends it back under methodName.
	 */
	public void getDeviceID(JSONObject parameters, String methodName) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M){
			if(mDeviceId == null) {
				mDeviceId = getPhoneDeviceId();
			}
		}
		// Below Android 6.0 the phone device id is sent, otherwise the Android ID
		String deviceId =  (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)?mDeviceId:mAndroidId;

		String sCountryCode = Locale.getDefault().getCountry();

		JSONObject object = new JSONObject();
		try {
			// The "android_id" key carries the advertising id; it is still null if the background
			// lookup from onCreate has not finished.
			object.put("android_id", mAdversitingId);
			object.put("device_id", deviceId);
			object.put("device_name", mDeviceName);
			object.put("api_level", Build.VERSION.SDK_INT);
			object.put("country", sCountryCode);
			object.put("isRooted", mIsRootedDevice);
		} catch (JSONException e) {
			Log.d(TAG, "JSONException:" + e);
		}
		
		NativeMessageUtils.sendMessage(methodName, object);
	}

	/**
	 * Reports whether Google Play services return SUCCESS; the reply always goes under the fixed
	 * name "checkGooglePlayAvailable", whatever methodName is.
	 */
	public void checkGooglePlayAvailable(JSONObject parameters, String methodName){
		int googleServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean bAvailable = false;
		if (googleServicesStatus == ConnectionResult.SUCCESS) {
			bAvailable = true;
			Log.d(TAG, "GooglePlayService is available");
		} else {
			Log.d(TAG, "GooglePlayService is not available");
		}

		try {
			JSONObject jObjR = new JSONObject();
			jObjR.put("available", bAvailable);

			//Send message to CC
			NativeMessageUtils.sendMessage("checkGooglePlayAvailable", jObjR);

		} catch (JSONException e) { e.printStackTrace(); }
	}

	public void openFanbase(JSONObject parameters, String methodName) {
		// Both links come from string resources; openAppUrl tries the app link first.
		String app_link = getString(R.string.fanpage_app_link);
		String browser_link = getString(R.string.fanpage_browser_link);
		openAppUrl(app_link, browser_link);
	}

	public void openAppStore(JSONObject parameters, String methodName) {
		// The market: scheme opens the store app; the https link is the fallback when no activity
		// handles it.
		String app_link = "market://details?id=" + getPackageName();
		String browser_link = "https://play.google.com/store/apps/details?id=" + getPackageName();
		openAppUrl(app_link, browser_link);
	}

	public void openNativeLink(JSONObject parameters, String methodName) {
		try {
			// A missing "link" key throws, which is only printed, so nothing is opened.
			String link = parameters.getString("link");
			// The same link is passed twice, so the fallback simply retries it.
			openAppUrl(link, link);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void logAppView(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			// optString yields "" for a missing key, which makes the method return without sending
			// a hit.
			String viewName = parameters.optString("view");
			if (viewName.length() == 0) {
				return;
			}
			Tracker t = getAppTracker();
			t.setScreenName(viewName);
			t.enableAdvertisingIdCollection(true);
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	public void logAppEvent(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			String eventName = parameters.optString("event");
			// A missing "value" becomes 0 and a missing "label" becomes "".
			int eventValue = parameters.optInt("value");
			String label = parameters.optString("label");

			if (eventName.length() == 0) {
				return;
			}
			Tracker t = getAppTracker();
			t.send(new HitBuilders.EventBuilder()
					.setAction(eventName)
					.setLabel(label)
					.setValue(eventValue)
					.build());
		}
	}

	public void logGameDebug(JSONObject parameters, String methodName) {
		// Only writes the values to the log; nothing is sent back to the game.
		String resourceVersion = parameters.optString("ResourceVersion");
		String versionDate = parameters.optString("VersionDate");
		String replayVersionCode = parameters.optString("ReplayVersionCode");
		String versionCode = "";
		String versionName = "";

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// versionCode stays "" if the package lookup fails.
			versionCode = ""+info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Log.i(TAG,"Version {" );
		Log.i(TAG, "\tResourceVersion: "+resourceVersion);
		Log.i(TAG, "\tVersionDate: "+versionDate);
		Log.i(TAG, "\tReplayVersionCode: "+replayVersionCode);
		Log.i(TAG, "\tVersionCode: "+versionCode);
		Log.i(TAG, "\tVersionName: "+versionName);
		Log.i(TAG, "}");

	}

	public void logNormalCampaignStage(JSONObject parameters, String methodName) {
		// Reads the key spelled "StangeId"; a missing key gives 0. The value overwrites
		// sMaxStageId without comparison, and the crash report sends it.
		int stageId = parameters.optInt("StangeId");
		sMaxStageId = stageId;
		Log.i(TAG, "Max StageId = "+stageId);
	}

	public void showInterstitialAd(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			// Each ad entry point below checks the provider and null-checks its helper before
			// calling it.
			if (mAdModHelper != null) mAdModHelper.showInterstitial();
		}
	}

	public void showIAPInterstitialAd(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mAdModHelper != null) mAdModHelper.showIAPInterstitial();
		}
	}

	public void showAdsmob(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mAdModHelper != null) mAdModHelper.showBanner();
		}
	}

	public void closeAdsmob(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mAdModHelper != null) mAdModHelper.closeAds();
		}
	}

	public void playAdColony(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mAdColonyHelper != null) mAdColonyHelper.playAdColony();
		}
	}

	public void playVungleVideo(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mVungleHelper != null) mVungleHelper.playVungleVideo();
		}
	}

	public void playPokktVideo(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mPokktHelper != null) mPokktHelper.showVideo();
		}
	}

	public void getTapjoyCurrency(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mTapjoyHelper!=null) mTapjoyHelper.getCurrency();
		}
	}
	
	public void showTapjoyVideo(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mTapjoyHelper!=null) mTapjoyHelper.showVideo();
		}
	}
	
	public void showTapjoyOfferWall(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mTapjoyHelper!=null) mTapjoyHelper.showOfferWall();
		}
	}

	public void iapBuyProduct(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mIAPHelper != null) {
				try {
					// A missing "ProductID" throws, so nothing is bought and only a log line
					// results.
					String productId = parameters.getString("ProductID");
					mIAPHelper.BuyProduct(productId);
				} catch (JSONException e) {
					Log.i(TAG, "Invalid product Id");
					e.printStackTrace();
				}
			}
		}
	}

	public void iapUpdatePriceProduct(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mIAPHelper != null) {
				try {
					ArrayList<String> productIdList = new ArrayList<String>();
					// "ProductID" here must be a JSON array; if any element cannot be read, the
					// whole price request is dropped.
					JSONArray array = parameters.getJSONArray("ProductID");
					for (int i = 0; i < array.length(); i++) {
						String id = array.getString(i);
						productIdList.add(id);
					}

					mIAPHelper.GetSkuDetails(productIdList);
				} catch (JSONException e) {
					Log.i(TAG, "Invalid product Id");
					e.printStackTrace();
				}
			}
		}
	}

	public void iapConsumeProduct(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mIAPHelper != null) {
				// The whole parameter object is handed to the helper as is.
				mIAPHelper.ConsumeProduct(parameters);
			}
		}
	}



	public void iapGetNotConsumeProduct(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			if (mIAPHelper != null) {
				mIAPHelper.GetNotConsumeProducts();
			}
		}
	}

	public void iapAppsFlyerTrack(JSONObject parameters, String methodName) {
		if(mProvider.GetType() == ProviderType.Talvovex) {
			Log.d(TAG, "Appsflyer track InAppPurchase");
			if (mAppsFlyerHelper != null) {
				try {
					// orderId is optional and becomes "" when missing, but productId and
					// purchasePrice are required; the price is narrowed to float.
					String orderId  = parameters.optString("orderId");
					String productId  = parameters.getString("productId");
					double fPrice  = parameters.getDouble("purchasePrice");
					mAppsFlyerHelper.trackIAP(orderId, productId,(float)fPrice);

					JSONObject jObjR = new JSONObject();
					// Status true is sent only after trackIAP returns; a JSON error sends no
					// reply.
					jObjR.put("Status", true);
					//Send message to CC
					NativeMessageUtils.sendMessage("iapAppsFlyerTrack", jObjR);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void leaderBoardSubmitTotalPVP(JSONObject parameters, String methodName) {
		Log.d(TAG, "leaderBoardSubmitTotalPVP");

		try {
			// The score is read under GGService.LEADER_BOARD_TOTAL_PVP and submitted to the
			// leaderboard id from resources, then Status true is sent under methodName.
			int totalPvp = parameters.getInt(GGService.LEADER_BOARD_TOTAL_PVP);
			String leaderBoardId =  getString(R.string.leader_board_id);
			ggservice.leaderBoard_SubmitScore(leaderBoardId, totalPvp);

			JSONObject jObjR = new JSONObject();
			jObjR.put("Status", true);
			//Send message to CC
			NativeMessageUtils.sendMessage(methodName, jObjR);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void leaderBoardShowPVP(JSONObject parameters, String methodName) {
		Log.i(TAG, "leaderBoardShowPVP");
		ggservice.leaderBoard_Show();
	}

	public void archievementShow(JSONObject parameters, String methodName) {
		Log.i(TAG, "archievementShow");
		ggservice.achievement_Show();
	}

	//-----Archievement -----
	public void achievementUnlock(JSONObject parameters, String methodName) {

		Log.d(TAG, "achievementUnlock");

		try {
			// A missing achievement id throws, and the unlock is skipped.
			String achievementId = parameters.getString(GGService.ACHIEVEMENT_ID);
			ggservice.achievement_Unlock(achievementId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void achievementIncrease(JSONObject parameters, String methodName) {
		Log.d(TAG, "achievementIncrease");

		try {
			String achievementId = parameters.getString(GGService.ACHIEVEMENT_ID);
			// Both the id and the increment must be present, or nothing is sent.
			int achievementIncCount = parameters.getInt(GGService.ACHIEVEMENT_INC_COUNT);
			ggservice.achievement_Increase(achievementId, achievementIncCount);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//-------Event----------
	public void eventIncreaseGold(JSONObject parameters, String methodName) {
		Log.d(TAG, "eventIncreaseGold");

		try {
			// Each event method below reads an int under GGService.VALUE, looks up an event id in
			// string resources and passes both to event_SourceGold; a missing value skips the
			// call.
			int gold = parameters.getInt(GGService.VALUE);
			String sourceGoldId =  getString(R.string.event_source_gold);
			ggservice.event_SourceGold(sourceGoldId, gold);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void eventDecreaseGold(JSONObject parameters, String methodName) {
		Log.d(TAG, "eventDecreaseGold");

		try {
			int gold = parameters.getInt(GGService.VALUE);
			String sinkGoldId =  getString(R.string.event_sink_gold);
			ggservice.event_SourceGold(sinkGoldId, gold);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void eventIncreaseGem(JSONObject parameters, String methodName) {
		Log.d(TAG, "eventIncreaseGem");

		try {
			int gem = parameters.getInt(GGService.VALUE);
			String sourceGemId =  getString(R.string.event_source_gem);
			ggservice.event_SourceGold(sourceGemId, gem);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void eventDecreaseGem(JSONObject parameters, String methodName) {
		Log.d(TAG, "eventDecreaseGem");

		try {
			int gem = parameters.getInt(GGService.VALUE);
			String sinkGemId =  getString(R.string.event_sink_gem);
			ggservice.event_SourceGold(sinkGemId, gem);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	public void eventIncreaseStamina(JSONObject parameters, String methodName) {
		Log.d(TAG, "eventIncreaseStamina");

		try {
			int food = parameters.getInt(GGService.VALUE);
			String sourceFoodId =  getString(R.string.event_food_source);
			ggservice.event_SourceGold(sourceFoodId, food);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void eventDecreaseStamina(JSONObject parameters, String methodName) {
		Log.d(TAG, "eventDecreaseStamina");

		try {
			int food = parameters.getInt(GGService.VALUE);
			String sinkFoodId =  getString(R.string.event_food_sink);
			ggservice.event_SourceGold(sinkFoodId, food);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//Notification
	public void schedulePushNotification(JSONObject parameters, String methodName){
		// Scheduling, repeating and stopping are all delegated to notificationHelper with the raw
		// parameters.
		notificationHelper.schedulePushNotification(parameters, methodName);
	}

	public void stopAllNotificationEvent(JSONObject parameters, String methodName){
		notificationHelper.clearAllNotifications();
	}

	//Notification
	public void schedulePushNotificationWithRepeat(JSONObject parameters, String methodName){
		notificationHelper.schedulePushNotificationWithRepeat(parameters, methodName);
	}

	public void stopPushNotificationEvent(JSONObject parameters, String methodName){
		notificationHelper.stopPushNotificationEvent(parameters, methodName);
	}

	/**
	 * A single Timer is shared by every onSystemUiShowed call, so each call queues another delayed
	 * hide.
	 */
	Timer mSystemUiTimer = new Timer();
	@Override
	protected void onSystemUiShowed(){
		// Two seconds after the system UI appears, it is hidden again.
		mSystemUiTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's thread, so the hide is posted to the UI
				// thread.
				AppActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideSystemUI();
					}
				});
			}
		}, 2000L);// 2 seconds later.
	}

	public void InitGoogle(JSONObject prms, String methodName) {
		gghelper.initWithGoogle(prms, methodName);
	}

	public void InitFacebook(JSONObject prms, String methodName) {
		fbhelper.initWithFacebook(prms, methodName);
	}

	public void LoginFacebook(JSONObject prms, String methodName) {

		fbhelper.signInWithFacebook(prms, methodName);
	}

	public void LogoutFacebook(JSONObject prms, String methodName) {

		fbhelper.signOutFromFacebook(prms, methodName);
	}

	public void LoginGoogle(JSONObject prms, String methodName) {

		gghelper.signInWithGoogle(prms, methodName);
	}

	public void LogoutGoogle(JSONObject prms, String methodName) {

		gghelper.signOutFromGoogle(prms, methodName);
	}


	public void gameService_Login(JSONObject prms, String methodName) {

		ggservice.signInWithGoogle(prms, methodName);
	}


	public void gameService_Logout(JSONObject prms, String methodName) {

		ggservice.signOutFromGoogle(prms, methodName);
	}

	
	/**
	 * Tries the app link first and falls back to the browser link when no activity can handle it;
	 * if both fail, it only logs.
	 */
	private void openAppUrl(String app_link, String browser_link) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_link));
			startActivity(intent);
			Log.d(TAG, "open "+app_link);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "Activity not found: "+app_link+", open link instead: "+browser_link);
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browser_link));
				startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				Log.d(TAG, "Activity not found: "+browser_link);
			}
		}
	}

	//----- Crash Report ---------------

	@SuppressWarnings("unused")
	public void initCrashReport(JSONObject parameters, String methodName) {
		Log.d(TAG, "initCrashReport");

		try {
			// Stored statically so onNativeCrashed can include it; a missing key leaves the old
			// value.
			appVersion = parameters.getString("appVersion");
		} catch (JSONException e) {
			Log.d(TAG, "JSONException" + e);
		}
	}

	@SuppressWarnings("unused")
	public void updateCrashReport(JSONObject parameters, String methodName) {
		Log.d(TAG, "updateCrashReport");

		try {
			// A missing "userID" leaves the previous value in place.
			userID = parameters.getString("userID");
		} catch (JSONException e) {
			Log.d(TAG, "JSONException" + e);
		}
	}

	//----- Permission Helper ---------------

	public void permissionCheck(JSONObject parameters, String methodName) {
		Log.d(TAG, "permissionCheck");
		// All three permission entry points delegate to PermissionHelper with this activity and
		// the raw parameters.
		PermissionHelper.permissionCheck(this, parameters, methodName);
	}

	public void permissionCheckOrRequest(JSONObject parameters, String methodName) {
		Log.d(TAG, "permissionCheckOrRequest");
		PermissionHelper.permissionCheckOrRequest(this, parameters, methodName);
	}


	public void permissionsCheckOrRequest(JSONObject parameters, String methodName) {
		Log.d(TAG, "permissionsCheckOrRequest");
		PermissionHelper.permissionsCheckOrRequest(this, parameters, methodName);
	}


	//-----------------------------------

	private boolean isRootedDevice(){
		// Runs the RootCheckHelper checks in a fixed order and returns true at the first positive
		// one, so later checks are skipped; false only when all six are negative.
		boolean bRooted = false;

		boolean bHasTestKey =  RootCheckHelper.hasTestKey();
		if(bHasTestKey){
			bRooted |= true;
			return bRooted;
		}

		boolean bHasSuperuserApk = RootCheckHelper.hasSuperuserApk();
		if(bHasSuperuserApk){
			bRooted |= true;
			return bRooted;
		}

		boolean bHasSUBinary = RootCheckHelper.hasSUBinary();
		if(bHasSUBinary){
			bRooted |= true;
			return bRooted;
		}

		boolean bHasPackageInstall = RootCheckHelper.hasPackageSUInstalled(this);
		if(bHasPackageInstall){
			bRooted |= true;
			return bRooted;
		}

		boolean bHasSpecDirWritable = RootCheckHelper.hasSpecDirectoryWriatble();
		if(bHasSpecDirWritable){
			bRooted |= true;
			return bRooted;
		}

		boolean bCanExecuteCmd = RootCheckHelper.canExecuteCommand();
		if(bCanExecuteCmd){
			bRooted |= true;
			return bRooted;
		}

		return bRooted;
	}
}
