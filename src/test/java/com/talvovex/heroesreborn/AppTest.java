package com.talvovex.heroesreborn;

import com.android.vending.billing.PlayStore;
import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.ixremex.nativemessage.android.ShadowNativeMessageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launches AppActivity on the console's device and talks to it as the game does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PlayStore store;
	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;

	@Before
	public void launch() throws Exception {
		store = Console.setUpDevice();
		beforeLaunch();
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		Console.settle();
		ShadowNativeMessageUtils.received.clear();
		ShadowLog.clear();
	}

	/** Device set-up a test class needs before the app starts. */
	protected void beforeLaunch() throws Exception {
	}

	protected void send(String json) throws Exception {
		NativeMessageUtils.receiveNativeMessage(json);
		Console.settle();
	}

	/** The parameters of the last reply under this method name, or null. */
	protected static JSONObject reply(String method) throws Exception {
		JSONObject found = null;
		for (String s : ShadowNativeMessageUtils.received.toArray(new String[0])) {
			JSONObject message = new JSONObject(s);
			if (message.getString("method").equals(method)) {
				found = message.getJSONObject("parameters");
			}
		}
		return found;
	}

	protected static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
