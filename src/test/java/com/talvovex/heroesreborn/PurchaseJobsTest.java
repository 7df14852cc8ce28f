/*
 * Tests the app's in-app purchase, AppsFlyer and Facebook handlers against the in-memory PlayStore
 * in store, using the AppTest message helpers. A buy runs getBuyIntent, then an IntentSender
 * request with code 101, then store.pay on the saved screen intent, then onActivityResult, and
 * ends in a JSON reply. own skips the app and records a purchase straight in the store. Every test
 * starts logged out of Facebook.
 */
package com.talvovex.heroesreborn;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.login.LoginManager;
import com.ixremex.nativemessage.android.ShadowNativeMessageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PurchaseJobsTest extends AppTest {
	static final String BILLING = "com.android.vending.BILLING";

	@Override
	protected void beforeLaunch() {
		// Without this, a session left from an earlier test would make InitFacebook reply with a
		// user.
		LoginManager.getInstance().logOut();
	}

	void buy(String sku) throws Exception {
		send("{\"method\":\"iapBuyProduct\",\"parameters\":{\"ProductID\":\"" + sku + "\"}}");
	}

	void result(int code, int result, Intent data) throws Exception {
		// Calls onActivityResult directly rather than through a started activity, then settles so
		// the reply is ready to read.
		shadowOf(activity).callOnActivityResult(code, result, data);
		Console.settle();
	}

	JSONObject own(String sku) throws Exception {
		// Pays without the app or a buy screen; pay does not check the product list, so unlisted
		// skus such as gold can be owned as well.
		Intent paid = store.pay(new Intent().putExtra("sku", sku).putExtra("packageName", activity.getPackageName()));
		return new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
	}

	Intent data(String json) {
		// Carries only the purchase JSON, with no RESPONSE_CODE and no signature extra.
		return new Intent().putExtra("INAPP_PURCHASE_DATA", json);
	}

	@Test
	public void buyProductPaysOnTheBuyScreen() throws Exception {
		store.addProduct("gems", "$0.99", 990000, "USD", "Gems");
		buy("gems");
		ShadowActivity.IntentSenderRequest req = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(101, req.requestCode);
		// The pending intent's saved intent is the buy screen that getBuyIntent built; paying on
		// it plays the part of the player confirming.
		Intent screen = shadowOf(((RoboIntentSender) req.intentSender).getPendingIntent()).getSavedIntent();
		assertEquals("gems", screen.getStringExtra("sku"));
		Intent paid = store.pay(screen);
		// Nothing is replied until the buy screen's result comes back.
		assertNull(reply("iapBuyProduct"));
		result(101, RESULT_OK, paid);
		JSONObject p = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
		JSONObject r = reply("iapBuyProduct");
		assertTrue(r.getBoolean("Status"));
		assertEquals(0, r.getInt("ErrorCode"));
		// The reply must copy these five fields from the purchase data unchanged.
		for (String k : new String[] {"orderId", "productId", "packageName", "purchaseToken", "purchaseTime"}) {
			assertEquals(p.getString(k), r.getString(k));
		}
	}

	@Test
	public void buyResultChecksThePayload() throws Exception {
		String pkg = activity.getPackageName();
		String base = "\"productId\":\"gems\",\"packageName\":\"" + pkg
				+ "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t1\"";
		// Data whose developerPayload is "other" gets no reply, while the same data with no
		// developerPayload at all is accepted.
		result(101, RESULT_OK, data("{\"orderId\":\"o1\",\"developerPayload\":\"other\"," + base + "}"));
		assertNull(reply("iapBuyProduct"));
		result(101, RESULT_OK, data("{" + base + "}"));
		JSONObject r = reply("iapBuyProduct");
		assertTrue(r.getBoolean("Status"));
		assertEquals("t1", r.getString("purchaseToken"));
	}

	@Test
	public void buyProductErrors() throws Exception {
		store.addProduct("gems", "$0.99", 990000, "USD", "Gems");
		// Owning gems already makes getBuyIntent return 7; the app passes this on as ErrorCode 7
		// and opens no buy screen.
		own("gems");
		buy("gems");
		JSONObject r = reply("iapBuyProduct");
		assertEquals(7, r.getInt("ErrorCode"));
		assertFalse(r.getBoolean("Status"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());

		ShadowNativeMessageUtils.received.clear();
		// Clearing first lets this check show that a buy with no ProductID gets no reply.
		send("{\"method\":\"iapBuyProduct\",\"parameters\":{}}");
		assertNull(reply("iapBuyProduct"));
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BILLING);
		buy("other");
		// With BILLING denied, the app shows a dialog. After its positive button, a denied result
		// for request code 1 yields ErrorCode 998 with the product id.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Console.settle();
		activity.onRequestPermissionsResult(1, new String[] {BILLING}, new int[] {PackageManager.PERMISSION_DENIED});
		r = reply("iapBuyProduct");
		assertEquals(998, r.getInt("ErrorCode"));
		assertEquals("other", r.getString("productId"));
	}

	@Test
	public void updatePriceRepliesTheAskedProducts() throws Exception {
		store.addProduct("gems", "$0.99", 990000, "USD", "Gems");
		store.addProduct("gold", "$4.99", 4990000, "USD", "Gold");
		// A single string ProductID gets no reply. Only the array form is answered, and unknown
		// ids such as none are left out, so one of the two comes back.
		send("{\"method\":\"iapUpdatePriceProduct\",\"parameters\":{\"ProductID\":\"gold\"}}");
		assertNull(reply("iapUpdatePriceProduct"));
		send("{\"method\":\"iapUpdatePriceProduct\",\"parameters\":{\"ProductID\":[\"gold\",\"none\"]}}");
		JSONArray list = reply("iapUpdatePriceProduct").getJSONArray("product_list");
		assertEquals(1, list.length());
		JSONObject p = list.getJSONObject(0);
		assertEquals("gold", p.getString("productId"));
		assertEquals("$4.99", p.getString("price"));
		assertEquals(4990000, p.getLong("price_amount_micros"));
	}

	@Test
	public void consumeAndListOwnedPurchases() throws Exception {
		String t1 = own("gems").getString("purchaseToken");
		String t2 = own("gold").getString("purchaseToken");
		send("{\"method\":\"iapGetNotConsumeProduct\",\"parameters\":{}}");
		JSONArray products = reply("iapGetNotConsumeProduct").getJSONArray("products");
		assertEquals(2, products.length());
		// Purchases are listed in the order they were made, because the store keeps them in a
		// LinkedHashMap.
		assertEquals(t1, products.getJSONObject(0).getString("purchaseToken"));
		assertEquals("gold", products.getJSONObject(1).getString("productId"));
		// The same token is consumed twice. The first call gives 0 with Status true; the second
		// gives 8 with Status false because the store already removed the token. Both replies echo
		// the token.
		for (int code : new int[] {0, 8}) {
			send("{\"method\":\"iapConsumeProduct\",\"parameters\":{\"purchaseToken\":\"" + t1 + "\"}}");
			JSONObject r = reply("iapConsumeProduct");
			assertEquals(code == 0, r.getBoolean("Status"));
			assertEquals(code, r.getInt("ErrorCode"));
			assertEquals(t1, r.getString("purchaseToken"));
		}
		send("{\"method\":\"iapGetNotConsumeProduct\",\"parameters\":{}}");
		products = reply("iapGetNotConsumeProduct").getJSONArray("products");
		assertEquals(1, products.length());
		assertEquals(t2, products.getJSONObject(0).getString("purchaseToken"));
	}

	@Test
	public void appsFlyerTracksThePurchase() throws Exception {
		send("{\"method\":\"iapAppsFlyerTrack\",\"parameters\":{\"orderId\":\"o1\",\"purchasePrice\":1.99}}");
		send("{\"method\":\"iapAppsFlyerTrack\",\"parameters\":{\"orderId\":\"o1\",\"productId\":\"gems\"}}");
		// A message missing purchasePrice or productId gets no reply and logs no trackEvent; only
		// the full set is tracked.
		assertNull(reply("iapAppsFlyerTrack"));
		assertFalse(logged("AppsFlyer", "trackEvent"));
		send("{\"method\":\"iapAppsFlyerTrack\",\"parameters\":{\"orderId\":\"o1\",\"productId\":\"gems\",\"purchasePrice\":1.99}}");
		assertTrue(reply("iapAppsFlyerTrack").getBoolean("Status"));
		for (String s : new String[] {"trackEvent af_purchase", "af_receipt_id=o1", "af_content_id=gems", "af_revenue=1.99"}) {
			assertTrue(s, logged("AppsFlyer", s));
		}
	}

	Intent login() throws Exception {
		send("{\"method\":\"LoginFacebook\",\"parameters\":{}}");
		ShadowActivity.IntentForResult f = shadowOf(activity).getNextStartedActivityForResult();
		// Checks that the login screen was started with LoginManager's request code and returns
		// its intent so the test can answer it.
		assertEquals(LoginManager.REQUEST_CODE, f.requestCode);
		return f.intent;
	}

	void fb(String method, String expected) throws Exception {
		send("{\"method\":\"" + method + "\",\"parameters\":{}}");
		// Compares the whole reply text and checks that no login screen opened, so the answer came
		// from the current session.
		assertEquals(expected, reply(method).toString());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void facebookLoginRepliesTheUser() throws Exception {
		Intent screen = login();
		assertNull(reply("LoginFacebook"));
		shadowOf(activity).receiveResult(screen, RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok")
				.putExtra(LoginManager.EXTRA_USER_ID, "42").putExtra(LoginManager.EXTRA_USER_NAME, "Ann"));
		Console.settle();
		JSONObject r = reply("LoginFacebook");
		assertEquals("tok", r.getString("access_token"));
		assertEquals("42", r.getString("id"));
		assertEquals("facebook", r.getString("platform"));
		assertEquals("Ann", r.getString("user_name"));
		// After login, InitFacebook and a second LoginFacebook return the same user without
		// showing a screen.
		fb("InitFacebook", r.toString());
		fb("LoginFacebook", r.toString());
	}

	@Test
	public void facebookInitLogoutAndCancel() throws Exception {
		fb("InitFacebook", "{}");
		shadowOf(activity).receiveResult(login(), RESULT_CANCELED, null);
		Console.settle();
		assertEquals("{}", reply("LoginFacebook").toString());
		// A result carrying only the token is enough for a reply with access_token.
		shadowOf(activity).receiveResult(login(), RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok"));
		Console.settle();
		assertEquals("tok", reply("LoginFacebook").getString("access_token"));
		fb("LogoutFacebook", "{}");
		fb("InitFacebook", "{}");
	}

	@Test
	public void resumeAndPauseReachAppEvents() throws Exception {
		controller.pause();
		assertTrue(logged("AppEventsLogger", "deactivateApp"));
		// The log is cleared after pause, so the deactivateApp check sees only what resume logged.
		ShadowLog.clear();
		controller.resume();
		assertTrue(logged("AppEventsLogger", "activateApp"));
		assertFalse(logged("AppEventsLogger", "deactivateApp"));
	}
}
