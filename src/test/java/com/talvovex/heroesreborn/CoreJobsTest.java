package com.talvovex.heroesreborn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

public class CoreJobsTest extends AppTest {

	@Test
	public void getDeviceIdRepliesTheDeviceValues() throws Exception {
		send("{\"method\":\"getDeviceID\",\"parameters\":{}}");
		JSONObject r = reply("getDeviceID");
		assertNotNull(r);
		String adId = r.getString("android_id");
		assertEquals(36, adId.length());
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals(androidId == null ? "" : androidId, r.getString("device_id"));
		assertEquals(Build.MODEL, r.getString("device_name"));
		assertEquals(Build.VERSION.SDK_INT, r.getInt("api_level"));
		assertEquals(java.util.Locale.getDefault().getCountry(), r.getString("country"));
		assertFalse(r.getBoolean("isRooted"));
	}
}
