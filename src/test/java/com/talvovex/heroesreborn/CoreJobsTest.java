/*
 * Exercises AppActivity's core bridge jobs end to end: message dispatch, device info, links, crash
 * reports, notification alarms, runtime permissions, keyboard layout, lifecycle forwarding and the
 * VTC provider switch. Most tests send JSON through AppTest.send, which settles the looper. They
 * then read the replies in ShadowNativeMessageUtils.received, or the shadows of the system
 * services the app used.
 */
package com.talvovex.heroesreborn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.ixremex.nativemessage.android.ShadowNativeMessageUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

public class CoreJobsTest extends AppTest {

	private AlarmManager alarms() {
		return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startReadsTheProviderAndReadiesTheBridge() throws Exception {
		// The static pInstance must point at the launched activity.
		assertTrue(AppActivity.pInstance == activity);
		send("{\"method\":\"logAppView\",\"parameters\":{\"view\":\"home\"}}");
		// A logged view shows the tracker was set up at start; the check matches only the id text
		// in the Tracker log.
		assertTrue(logged("Tracker", "UA-00000000-1"));
	}

	@Test
	public void bridgeRunsKnownMethodsOnTheMainThreadAndDropsUnknownOnes() throws Exception {
		NativeMessageUtils.receiveNativeMessage("{\"method\":\"checkGooglePlayAvailable\"}");
		// Nothing arrives before settling, so the bridge defers the work to the main looper
		// instead of running it on the caller's thread.
		assertTrue(ShadowNativeMessageUtils.received.isEmpty());
		Console.settle();
		assertEquals("{\"method\":\"checkGooglePlayAvailable\",\"parameters\":{\"available\":true}}",
				ShadowNativeMessageUtils.received.get(0));
		send("{\"method\":\"noSuchMethod\",\"parameters\":{}}");
		send("{\"parameters\":{}}");
		send("not json");
		// An unknown method, a message without a method and text that is not JSON are all dropped
		// with no reply, leaving only the earlier reply.
		assertEquals(1, ShadowNativeMessageUtils.received.size());
	}

	@Test
	public void getDeviceIdRepliesTheDeviceValues() throws Exception {
		send("{\"method\":\"getDeviceID\",\"parameters\":{}}");
		JSONObject r = reply("getDeviceID");
		// android_id is checked only for its 36-character length, whereas device_id must equal the
		// ANDROID_ID setting made by Console.setUpDevice.
		assertEquals(36, r.getString("android_id").length());
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals(androidId, r.getString("device_id"));
		assertEquals(Build.MODEL, r.getString("device_name"));
		assertEquals(Build.VERSION.SDK_INT, r.getInt("api_level"));
		assertEquals(Locale.getDefault().getCountry(), r.getString("country"));
		// isRooted is false on the clean device. After a root-manager package is installed, a
		// fresh activity is launched before asking again, and the flag turns true.
		assertFalse(r.getBoolean("isRooted"));

		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		shadowOf(activity.getPackageManager()).installPackage(su);
		Robolectric.buildActivity(AppActivity.class).setup();
		send("{\"method\":\"getDeviceID\",\"parameters\":{}}");
		assertTrue(reply("getDeviceID").getBoolean("isRooted"));
	}

	@Test
	public void linksOpenTheAppLinkOrElseTheBrowserLink() throws Exception {
		send("{\"method\":\"openAppStore\",\"parameters\":{}}");
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link uses the market scheme with the app's package id; openNativeLink with no
		// link starts nothing.
		assertEquals("market://details?id=com.talvovex.heroesreborn", store.getDataString());
		send("{\"method\":\"openNativeLink\",\"parameters\":{}}");
		assertNull(nextStarted());

		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, an intent starts only if some activity resolves it. Only an
		// https browser is added, so openFanbase falls back from its app link to
		// fanpage_browser_link.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		send("{\"method\":\"openFanbase\",\"parameters\":{}}");
		assertEquals(activity.getString(R.string.fanpage_browser_link), nextStarted().getDataString());
		send("{\"method\":\"openNativeLink\",\"parameters\":{\"link\":\"https://example.com/news\"}}");
		assertEquals("https://example.com/news", nextStarted().getDataString());
	}

	@Test
	public void crashReportCarriesEveryField() throws Exception {
		// The second init and update carry no parameters, yet the report still holds 2.4 and u77,
		// so empty updates keep earlier values. The StangeId of 31 becomes the Max stage line.
		send("{\"method\":\"initCrashReport\",\"parameters\":{\"appVersion\":\"2.4\"}}");
		send("{\"method\":\"updateCrashReport\",\"parameters\":{\"userID\":\"u77\"}}");
		send("{\"method\":\"logNormalCampaignStage\",\"parameters\":{\"StangeId\":31}}");
		send("{\"method\":\"initCrashReport\",\"parameters\":{}}");
		send("{\"method\":\"updateCrashReport\",\"parameters\":{}}");
		send("{\"method\":\"logGameDebug\",\"parameters\":{\"ResourceVersion\":\"r9\"}}");
		// logGameDebug logs the resource version together with the app's VersionName.
		assertTrue(logged("AppActivity", "ResourceVersion: r9"));
		assertTrue(logged("AppActivity", "VersionName: 1.0"));

		// A native crash starts CrashHandler with the collected extras. Building that activity
		// from the same intent runs its onCreate, whose chooser wraps the ACTION_SEND intent in
		// EXTRA_INTENT.
		AppActivity.onNativeCrashed("#00 pc 0001 libgame.so");
		Intent crash = nextStarted();
		assertEquals(CrashHandler.class.getName(), crash.getComponent().getClassName());
		CrashHandler handler = Robolectric.buildActivity(CrashHandler.class, crash).setup().get();
		Intent chooser = shadowOf(handler).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Heroes Reborn", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String report = share.getStringExtra(Intent.EXTRA_TEXT);
		// timeStart and timeStop are read back from the crash intent, so the check does not depend
		// on clock values.
		for (String field : new String[] { "u77", "2.4", Build.MODEL, "Max stage: 31", "#00 pc 0001 libgame.so",
				crash.getStringExtra("timeStart"), crash.getStringExtra("timeStop") }) {
			assertTrue(field, report.contains(field));
		}
		assertTrue(handler.isFinishing());
	}

	@Test
	public void notificationsAreScheduledCancelledAndPostedOnlyWhileInactive() throws Exception {
		// before and the current time bound the trigger: EventTime 60 is in seconds, so the alarm
		// lands 60000 ms after the send.
		long before = System.currentTimeMillis();
		send("{\"method\":\"schedulePushNotification\",\"parameters\":{\"EventMessage\":\"Stamina full\","
				+ "\"EventType\":\"stamina\",\"EventName\":\"Stamina\",\"EventTime\":60}}");
		ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

		// The alarm fires first while the activity is resumed and posts nothing. After pause and
		// stop, the same alarm posts a notification titled with the app name and EventName.
		alarm.operation.send();
		Console.settle();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		controller.pause().stop();
		alarm.operation.send();
		Console.settle();
		Notification posted = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Heroes Reborn - Stamina", shadowOf(posted).getContentTitle());
		assertEquals("Stamina full", shadowOf(posted).getContentText());

		send("{\"method\":\"stopPushNotificationEvent\",\"parameters\":{\"EventType\":\"stamina\"}}");
		// stopPushNotificationEvent cancels by EventType, here the only alarm.
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

		// The repeat form takes CurrentTime in seconds and a list of hour and minute entries. Each
		// entry gets a daily repeating alarm whose first trigger falls within a day of now.
		send("{\"method\":\"schedulePushNotificationWithRepeat\",\"parameters\":{\"CurrentTime\":" + TimeStamp.Seconds()
				+ ",\"EventTimeList\":[{\"EventMessage\":\"m\",\"EventType\":\"daily\",\"EventName\":\"Daily\","
				+ "\"EventTimeHour\":9,\"EventTimeMinute\":30},{\"EventMessage\":\"m\",\"EventType\":\"night\","
				+ "\"EventName\":\"Night\",\"EventTimeHour\":21,\"EventTimeMinute\":0}]}}");
		List<ScheduledAlarm> daily = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(2, daily.size());
		for (ScheduledAlarm a : daily) {
			assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
			assertTrue(a.getTriggerAtMs() > before - 1000 && a.getTriggerAtMs() < before + AlarmManager.INTERVAL_DAY + 60000);
		}
		send("{\"method\":\"stopAllNotificationEvent\",\"parameters\":{}}");
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

		// Without EventMessage no alarm is scheduled.
		send("{\"method\":\"schedulePushNotification\",\"parameters\":{\"EventType\":\"x\",\"EventName\":\"X\",\"EventTime\":5}}");
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}

	@Test
	public void permissionChecksAndRequestsReplyTheirResult() throws Exception {
		// typeId 0 is the accounts permission, which setUpDevice does not grant, so the check
		// succeeds with granted false; a missing typeId fails and echoes -1.
		send("{\"method\":\"permissionCheck\",\"parameters\":{\"typeId\":0}}");
		JSONObject r = reply("permissionCheck");
		assertTrue(r.getBoolean("succeed"));
		assertEquals(0, r.getInt("typeId"));
		assertFalse(r.getBoolean("granted"));
		send("{\"method\":\"permissionCheck\",\"parameters\":{}}");
		assertFalse(reply("permissionCheck").getBoolean("succeed"));
		assertEquals(-1, reply("permissionCheck").getInt("typeId"));
		// Ids 4 and 6 are answered at once with no dialog; id 4 covers ACCESS_WIFI_STATE, which
		// setUpDevice granted.
		send("{\"method\":\"permissionsCheckOrRequest\",\"parameters\":{\"typeIds\":[{\"typeId\":4},{\"typeId\":6}]}}");
		assertEquals("[4,6]", reply("permissionsCheckOrRequest").getJSONArray("typeId").toString());
		assertTrue(reply("permissionsCheckOrRequest").getBoolean("granted"));
		assertTrue(AppPermissions.getInstance().isGranted(Manifest.permission.ACCESS_WIFI_STATE));

		// The rationale dialog comes first; its Ok asks the system.
		send("{\"method\":\"permissionCheckOrRequest\",\"parameters\":{\"typeId\":1}}");
		// The reply waits for the system result. Single requests use request code 1 and batch
		// requests code 2, the codes onRequestPermissionsResult is called with in this test.
		assertNull(reply("permissionCheckOrRequest"));
		clickOk();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The grant is made on the application shadow before the callback, matching what the
		// system holds once the user accepts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(reply("permissionCheckOrRequest").getBoolean("granted"));

		// An interrupted request comes back with empty arrays and is denied.
		send("{\"method\":\"permissionCheckOrRequest\",\"parameters\":{\"typeId\":2}}");
		clickOk();
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertFalse(reply("permissionCheckOrRequest").getBoolean("granted"));
		send("{\"method\":\"permissionsCheckOrRequest\",\"parameters\":{\"typeIds\":[{\"typeId\":2}]}}");
		clickOk();
		// The batch request goes through the same rationale dialog and is answered on request code
		// 2.
		activity.onRequestPermissionsResult(2, new String[0], new int[0]);
		assertFalse(reply("permissionsCheckOrRequest").getBoolean("granted"));
	}

	@Test
	public void neverAskAgainIsKeptAndSendsTheNextRequestToAppSettings() throws Exception {
		String accounts = Manifest.permission.GET_ACCOUNTS;
		send("{\"method\":\"permissionsCheckOrRequest\",\"parameters\":{\"typeIds\":[{\"typeId\":0},{\"typeId\":4}]}}");
		clickOk();
		// Denying GET_ACCOUNTS in the batch result records it in the never-ask-again set, which
		// loadNeverAskAgain reads back.
		activity.onRequestPermissionsResult(2, new String[] { accounts }, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(reply("permissionsCheckOrRequest").getBoolean("granted"));
		assertTrue(PermissionHelper.loadNeverAskAgain(activity).contains(accounts));

		send("{\"method\":\"permissionCheckOrRequest\",\"parameters\":{\"typeId\":0}}");
		clickOk();
		// For a permission in that set, Ok opens this app's details page in Settings for a result
		// instead of asking the system. The result then leads to a recheck that replies granted
		// once the permission is held.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.talvovex.heroesreborn", settings.getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(accounts);
		shadowOf(activity).receiveResult(settings, 0, null);
		assertTrue(reply("permissionCheckOrRequest").getBoolean("granted"));
	}

	private void clickOk() throws Exception {
		// Presses the newest alert dialog's positive button, then settles so the request it
		// starts, and any reply, have run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Console.settle();
	}

	@Test
	public void keyboardLayoutTellsTheRendererOnce() throws Exception {
		View root = activity.findViewById(android.R.id.content);
		// Both flags must be set for a layout pass to report the keyboard. The renderer then gets
		// half the root height and the flags are reset, so the next layout pass logs nothing new.
		activity.getGLSurfaceView().setKeyboardHandling(true);
		activity.getGLSurfaceView().setNeedShowKeyboard(true);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertTrue(logged("Cocos2dxRenderer", "handleKeyboardShow " + root.getHeight() / 2));
		assertFalse(activity.getGLSurfaceView().isKeyboardHandling());
		assertFalse(activity.getGLSurfaceView().isNeedShowKeyboard());
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("Cocos2dxRenderer").size());
		activity.getGLSurfaceView().setKeyboardHandling(true);
		activity.getGLSurfaceView().setNeedShowKeyboard(true);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		// With the flags set again, the next layout pass reports again, here expecting 128.
		assertTrue(logged("Cocos2dxRenderer", "handleKeyboardShow 128"));
	}

	@Test
	public void lifecycleReachesTheHelpersAndSystemUiIsHiddenAgain() throws Exception {
		// Pause and resume reach NotificationHelper's active flag and the AppsFlyer lifecycle
		// calls, seen in the AppsFlyer log.
		controller.pause();
		assertFalse(NotificationHelper.isActive());
		assertTrue(logged("AppsFlyer", "onActivityPause"));
		controller.resume();
		assertTrue(NotificationHelper.isActive());
		assertTrue(logged("AppsFlyer", "onActivityResume"));

		View decor = activity.getWindow().getDecorView();
		int hidden = decor.getSystemUiVisibility();
		assertTrue((hidden & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		// After the UI flags are cleared, the app hides system UI again after a delay; the test
		// waits just over two seconds, settles, then expects the original flags back.
		Thread.sleep(2100);
		Console.settle();
		assertEquals(hidden, decor.getSystemUiVisibility());
	}

	@Test
	public void theVtcBuildLeavesAdsPurchasesAndTrackingOff() throws Exception {
		// The provider type is switched to VTC by reflection after launch. From then on, pause
		// skips AppsFlyer, and the ad, purchase-tracking and view-log messages send no reply and
		// log no view.
		Field provider = AppActivity.class.getDeclaredField("mProvider");
		provider.setAccessible(true);
		Field type = Provider.class.getDeclaredField("mType");
		type.setAccessible(true);
		type.set(provider.get(activity), ProviderType.VTC);
		controller.pause();
		assertFalse(logged("AppsFlyer", "onActivityPause"));
		send("{\"method\":\"playAdColony\",\"parameters\":{}}");
		send("{\"method\":\"iapAppsFlyerTrack\",\"parameters\":{\"productId\":\"p\",\"purchasePrice\":1}}");
		send("{\"method\":\"logAppView\",\"parameters\":{\"view\":\"home\"}}");
		assertTrue(ShadowNativeMessageUtils.received.isEmpty());
		assertFalse(logged("Tracker", "home"));
	}
}
