/*
 * Drives AppActivity's ad and reward paths through the native-message bridge and checks the
 * replies, logs, toasts and database rows they leave. Tests whose names begin with "without" have
 * INTERNET denied in beforeLaunch. That relies on the TestName rule being filled before AppTest's
 * @Before method runs. Replies are compared as JSON text with every quote stripped, so NO, YES and
 * the other expected strings carry no quotes.
 */
package com.talvovex.heroesreborn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.app.pokktsdk.PokktManager;
import com.app.pokktsdk.util.DataBase;
import com.app.pokktsdk.util.Settings;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColonyAd;
import com.talvovex.heroesreborn.ads.AdColonyHelper;
import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.ixremex.nativemessage.android.ShadowNativeMessageUtils;
import com.tapjoy.Tapjoy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AdJobsTest extends AppTest {
	private static final String NO = "{AvailableVideo:false,Status:false}";
	private static final String YES = "{AvailableVideo:true,Status:true}";
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public TestName name = new TestName();

	@Override
	protected void beforeLaunch() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The method name picks the device set-up, so adding or removing a "without" prefix
		// changes what a test checks.
		if (name.getMethodName().startsWith("without")) {
			shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
		}
	}

	private void go(String method) throws Exception {
		send("{\"method\":\"" + method + "\"}");
	}

	private static void is(String method, String expected) throws Exception {
		// String.valueOf turns a missing reply into the text "null", which is how a test asserts
		// that nothing was sent. Expected strings must follow the key order the app emits, since
		// the text is compared whole.
		assertEquals(expected, String.valueOf(reply(method)).replace("\"", ""));
	}

	/**
	 * Wraps purchase JSON in the INAPP_PURCHASE_DATA extra that ad.purchase receives as its result
	 * data.
	 */
	private static Intent data(String purchase) {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", purchase);
	}

	@Test
	public void admobShowsAndHidesTheBannerAndShowsTheInterstitial() throws Exception {
		View banner = getField(getField(activity, "mAdModHelper"), "mBannerAd");
		assertSame(getField(activity, "mFrameLayout"), banner.getParent());
		go("showAdsmob");
		assertEquals(View.VISIBLE, banner.getVisibility());
		go("closeAdsmob");
		assertEquals(View.GONE, banner.getVisibility());
		go("showInterstitialAd");
		assertTrue(logged("InterstitialAd", "shown " + activity.getString(R.string.admob_interstial_ad_unit_id)));
		// A closed interstitial is loaded again for the next show.
		ShadowLog.clear();
		go("showInterstitialAd");
		assertTrue(logged("InterstitialAd", "shown " + activity.getString(R.string.admob_interstial_ad_unit_id)));
	}

	@Test
	public void purchaseAdRepliesAnOkPurchaseOfAProductNotOwned() throws Exception {
		InterstitialAd ad = getField(getField(activity, "mAdModHelper"), "mIapIntersAd");
		NativeMessageUtils.receiveNativeMessage("{\"method\":\"showIAPInterstitialAd\"}");
		// Runs a single queued main-looper task rather than settling; that is enough for the
		// bridged call to show the IAP ad.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(logged("InterstitialAd", "shown " + activity.getString(R.string.admob_interstial_ad_iap_unit_id)));
		store.pay(new Intent().putExtra("sku", "a"));
		String d = "{orderId:o,packageName:p,productId:b,developerPayload:x,purchaseTime:5,purchaseState:0,purchaseToken:t}";
		// Sku a was just paid through the store, so its OK result is not answered. Neither is a
		// cancel, or OK data without a purchase token, as the null check below shows.
		ad.purchase("a", Activity.RESULT_OK, data(d));
		ad.purchase("b", Activity.RESULT_CANCELED, data(d));
		ad.purchase("b", Activity.RESULT_OK, data(d.replace(",purchaseToken:t", "")));
		is("iapBuyProductOnAds", "null");
		ad.purchase("b", Activity.RESULT_OK, data(d));
		// After Status, Error and ErrorCode, the reply lists the purchase fields in this order;
		// developerPayload is not among them.
		is("iapBuyProductOnAds", "{Status:true,Error:,ErrorCode:0,packageName:p,orderId:o,productId:b,purchaseTime:5,purchaseState:0,purchaseToken:t}");
	}

	@Test
	public void adColonyPlaysOnceTheZoneIsAvailable() throws Exception {
		go("playAdColony");
		is("playAdColony", YES);
		// An attempt that shows nothing, and a zone that turns unavailable, reply no video.
		AdColonyHelper helper = getField(activity, "mAdColonyHelper");
		// Clearing makes the next check depend on a reply sent by the following call, not on the
		// earlier YES still in the list.
		ShadowNativeMessageUtils.received.clear();
		helper.onAdColonyAdAttemptFinished(new AdColonyAd());
		is("playAdColony", NO);
		// Marks the configured zone unavailable before the next play request.
		helper.onAdColonyAdAvailabilityChange(false, activity.getString(R.string.adcolony_zone_id));
		ShadowNativeMessageUtils.received.clear();
		go("playAdColony");
		is("playAdColony", NO);
	}

	@Test
	public void vunglePlaysAndRepliesTheCompletedView() throws Exception {
		go("playVungleVideo");
		is("playVungleVideo", YES);
	}

	@Test
	public void withoutInternetAdColonyAndVungleAreNotInitialised() throws Exception {
		go("playAdColony");
		go("playVungleVideo");
		is("playAdColony", NO);
		is("playVungleVideo", NO);
	}

	@Test
	public void beforeAvailabilityAndConnectNoVideoPlays() throws Exception {
		// Only create runs on this second activity, so the play calls, made directly with null
		// arguments, come before any availability or connect event.
		AppActivity a = Robolectric.buildActivity(AppActivity.class).create().get();
		a.playAdColony(null, null);
		a.showTapjoyVideo(null, null);
		is("playAdColony", NO);
		is("showTapjoyVideo", "{AvailableVideo:false,Status:false,Gem:0}");
	}

	@Test
	public void pokktGivesFlooredCoinsCachesWhenEmptyAndPassesPendingCoinsOnResume() throws Exception {
		// With 12.7 coins per video the reply's Gem is floored to 12. The second play in a row
		// finds nothing ready and replies false with 0, and the third plays again.
		PokktManager.setCoinsPerVideo("12.7");
		for (String gem : new String[] {"true,Status:true,Gem:12", "false,Status:false,Gem:0", "true,Status:true,Gem:12"}) {
			go("playPokktVideo");
			is("playPokktVideo", "{AvailableVideo:" + gem + "}");
		}
		PokktManager.setPendingCoins(5);
		// Coins made pending now are paid out on the pause-resume cycle and show as a "Points
		// earned 5" log.
		controller.pause().resume();
		Console.settle();
		assertTrue(logged("PokktOfferwalDelegate", "Points earned 5"));
	}

	@Test
	public void tapjoySpendsTheBalanceAsGemsAndShowsTheOfferWall() throws Exception {
		// A show spends the whole balance of 30 as gems, so the next show has nothing to spend and
		// replies Status false with Gem 0.
		Tapjoy.setCurrencyBalance(30);
		go("showTapjoyVideo");
		is("showTapjoyVideo", "{AvailableVideo:true,Status:true,Gem:30}");
		go("showTapjoyVideo");
		is("showTapjoyVideo", "{AvailableVideo:true,Status:false,Gem:0}");
		Tapjoy.setCurrencyBalance(7);
		go("getTapjoyCurrency");
		is("getTapjoyCurrency", "{AvailableVideo:true,Status:true,Gem:7}");
		ShadowNativeMessageUtils.received.clear();
		// A repeated currency query after the balance of 7 was reported sends no reply at all.
		go("getTapjoyCurrency");
		assertTrue(ShadowNativeMessageUtils.received.isEmpty());
		go("showTapjoyOfferWall");
		assertTrue(logged("TapjoyHelper", "onContentShow for placement offer_wall"));
	}

	/**
	 * Builds each manifest receiver that matches a package-added broadcast for pkg, by its class
	 * name, and calls onReceive on it directly.
	 */
	private void added(String pkg) throws Exception {
		Intent i = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, i);
		}
	}

	@Test
	public void installRewardOnlyForThePendingPackage() throws Exception {
		SQLiteDatabase db = new DataBase(app).getWritableDatabase();
		// Two rows with status 0, one per package; group_concat of status shows which row changed.
		db.execSQL("INSERT INTO tbl_transaction VALUES (1,'t','com.a.b','5',0,'0','d'),(2,'u','com.c.d','5',0,'0','d')");
		String rows = "SELECT group_concat(status) FROM tbl_transaction";
		PackageInfo p = new PackageInfo();
		p.packageName = "com.a.b";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		p.applicationInfo.nonLocalizedLabel = "Arena";
		shadowOf(app.getPackageManager()).installPackage(p);
		Settings s = Settings.getInstance(app);
		s.setPakcage_install("com.a.b");
		added("com.c.d");
		// An install of a package that is not the pending one changes nothing: no toast, the
		// pending package kept and both statuses still 0.
		assertEquals("null com.a.b 0,0", ShadowToast.getTextOfLatestToast() + " " + s.getPakcage_install() + " " + DatabaseUtils.stringForQuery(db, rows, null));
		added("com.a.b");
		// Installing the pending package shows the launch instruction with its label and sets that
		// row's status to 1. The expected text leaves no room between the toast and the pending
		// package, so that package is cleared.
		assertEquals("Launch Arena and run for 30 seconds to receive your reward. 1,0", ShadowToast.getTextOfLatestToast() + s.getPakcage_install() + " " + DatabaseUtils.stringForQuery(db, rows, null));
	}
}
