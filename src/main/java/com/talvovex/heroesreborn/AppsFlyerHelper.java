/*
 * Forwards the activity's lifecycle and purchase events to the AppsFlyer library singleton. The
 * constructor starts tracking with the dev key from resources. It also keeps the activity in
 * mActivity, which the resume, pause and purchase calls pass on.
 */
package com.talvovex.heroesreborn;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the game's sessions and purchases to AppsFlyer.
 */
public class AppsFlyerHelper {

	private AppActivity mActivity = null;

	public AppsFlyerHelper(AppActivity activity) {
		mActivity = activity;
		AppsFlyerLib.getInstance().startTracking(activity.getApplication(), activity.getString(R.string.appsflyer_dev_key));
	}

	public void onActivityResume() {
		AppsFlyerLib.getInstance().onActivityResume(mActivity);
	}

	public void onActivityPause() {
		AppsFlyerLib.getInstance().onActivityPause(mActivity);
	}

	/**
	 * The price goes in as the revenue value and the order id as the receipt id.
	 */
	public void trackIAP(String orderId, String productId, float price) {
		Map<String, Object> eventValues = new HashMap<String, Object>();
		eventValues.put(AFInAppEventParameterName.REVENUE, price);
		eventValues.put(AFInAppEventParameterName.CONTENT_ID, productId);
		eventValues.put(AFInAppEventParameterName.RECEIPT_ID, orderId);
		AppsFlyerLib.getInstance().trackEvent(mActivity, AFInAppEventType.PURCHASE, eventValues);
	}
}
