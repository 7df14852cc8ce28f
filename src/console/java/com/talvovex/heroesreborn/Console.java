package com.talvovex.heroesreborn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.ixremex.nativemessage.android.ShadowNativeMessageUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: runs the app under Robolectric as the game would. It sets up the device, launches
 * AppActivity, then reads the game's messages from standard input, one JSON a line, hands each to
 * NativeMessageUtils.receiveNativeMessage and prints every reply the game's native side receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {

	/** Sets up the device as Android would for this app; returns the Play Store stand-in. */
	public static PlayStore setUpDevice() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		// The manifest's install-time permissions.
		shadowApp.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, "com.android.vending.BILLING");
		// The device's ANDROID_ID, 64 random bits as 16 hex digits, new on each set-up.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				String.format("%016x", new SecureRandom().nextLong()));
		for (String packageName : new String[] { "com.google.android.gms", "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = packageName;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		PlayStore store = new PlayStore(app);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
				new ComponentName("com.google.android.gms", "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
				new AdvertisingIdService(app));
		return store;
	}

	/** Runs the main looper until the app's background work has settled. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void run() throws Exception {
		setUpDevice();
		Robolectric.buildActivity(AppActivity.class).setup();
		settle();
		int printed = ShadowNativeMessageUtils.received.size();
		System.out.println("ready: one JSON message a line, e.g. {\"method\":\"getDeviceID\",\"parameters\":{}}");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			NativeMessageUtils.receiveNativeMessage(line);
			settle();
			while (printed < ShadowNativeMessageUtils.received.size()) {
				System.out.println("reply: " + ShadowNativeMessageUtils.received.get(printed++));
			}
		}
	}
}
