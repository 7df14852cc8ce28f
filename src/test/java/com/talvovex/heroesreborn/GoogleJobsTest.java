/*
 * Drives the app's Google sign-in, Play Games, event and analytics handlers by sending JSON
 * messages through the AppTest helpers. Each test then checks the JSON replies, the activities
 * started for a result, the shadow dialogs, the log lines and the Games counters. beforeLaunch
 * reads the running test's name, so words in a name such as NoAccount, Consent, NoPlay or
 * WithoutGetAccounts set the permission, account, cached token and Play services package before
 * launch. A null reply means the app answered nothing for that method.
 */
package com.talvovex.heroesreborn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.ixremex.nativemessage.android.ShadowNativeMessageUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class GoogleJobsTest extends AppTest {
	/**
	 * beforeLaunch caches tok-1 under exactly this SCOPE string, so loginGoogle gets tok-1 back
	 * only if the app asks AccountManager with the same string.
	 */
	static final String NAME = "ann.lee@gmail.com", SCOPE = "oauth2:profile https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
	@Rule
	public TestName test = new TestName();
	Account account = new Account(NAME, "com.google");

	@Override
	protected void beforeLaunch() {
		Application app = RuntimeEnvironment.getApplication();
		// Because of these substring checks, a test's name is part of its setup: dropping
		// "Consent" from loginGoogleConsent would cache a token and skip the consent screen.
		// connectionFailureWithoutResolutionNoAccount contains NoAccount but not
		// WithoutGetAccounts, so it keeps the permission and has no account.
		String t = test.getMethodName();
		if (!t.contains("WithoutGetAccounts")) {
			shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		}
		if (!t.contains("NoAccount")) {
			shadowOf(AccountManager.get(app)).addAccount(account);
		}
		if (!t.contains("Consent")) {
			AccountManager.get(app).setAuthToken(account, SCOPE, "tok-1");
		}
		if (t.contains("NoPlay")) {
			shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		}
	}

	void await(String method) throws Exception {
		// Settles at most 100 times and returns quietly if no reply came, so the caller then reads
		// null instead of hanging.
		for (int i = 0; i < 100 && reply(method) == null; i++) {
			Console.settle();
		}
	}

	String send(String method, String prms) throws Exception {
		// prms is pasted raw inside the parameters braces and must be JSON members or empty. For
		// example, "\"value\":4" for eventIncreaseGold gives
		// {"method":"eventIncreaseGold","parameters":{"value":4}}. Returning the method lets login
		// pass it straight to await.
		send("{\"method\":\"" + method + "\",\"parameters\":{" + prms + "}}");
		return method;
	}

	JSONObject login(String method, String prms) throws Exception {
		await(send(method, prms));
		return reply(method);
	}

	Intent started(int code) {
		// Removes the next activity started for a result; if nothing was started, r is null and
		// reading requestCode throws, which fails the test.
		ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		return r.intent;
	}

	/**
	 * Reads the String hash of NAME as an unsigned 32-bit number, so a hash of -1 would give
	 * "4294967295".
	 */
	static final String ID = String.valueOf(NAME.hashCode() & 0xffffffffL);

	void assertUser(JSONObject r, String acc) throws Exception {
		assertEquals("ann.lee", r.getString("user_name"));
		assertEquals(acc, r.getString("account_name"));
		assertEquals(ID, r.getString("id"));
	}

	@Test
	public void checkGooglePlayAvailable() throws Exception {
		send("checkGooglePlayAvailable", "");
		// reply is read straight after send with no settling, so the answer must arrive during
		// send.
		assertTrue(reply("checkGooglePlayAvailable").getBoolean("available"));
	}

	@Test
	public void checkGooglePlayAvailableNoPlay() throws Exception {
		send("checkGooglePlayAvailable", "");
		assertFalse(reply("checkGooglePlayAvailable").getBoolean("available"));
		// With the Play services package removed, two dialogs were shown and the last is still up.
		// Every send below must then be ignored: no reply, no started activity and no change to
		// the gold count.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		long gold = Games.Events.getCount(activity.getString(R.string.event_source_gold));
		send("LoginGoogle", "");
		send("gameService_Login", "");
		send("InitGoogle", "");
		send("eventIncreaseGold", "\"value\":4");
		assertNull(reply("InitGoogle"));
		assertNull(reply("LoginGoogle"));
		assertNull(reply("gameService_Login"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(gold, Games.Events.getCount(activity.getString(R.string.event_source_gold)));
	}

	@Test
	public void loginGoogle() throws Exception {
		JSONObject r = login("LoginGoogle", "");
		assertEquals("tok-1", r.getString("access_token"));
		assertEquals("google", r.getString("platform"));
		assertUser(r, NAME);
		// Logout answers with an empty object and must leave a Plus revokeAccessAndDisconnect log
		// line.
		assertEquals(0, login("LogoutGoogle", "").length());
		assertTrue(logged("Plus", "revokeAccessAndDisconnect"));
	}

	@Test
	public void loginGoogleConsent() throws Exception {
		send("LoginGoogle", "");
		Intent consent = null;
		// Polls up to 100 rounds for consent screens with code 102 and stops after two, keeping
		// the last. Until that screen is answered, LoginGoogle has no reply.
		for (int i = 0, n = 0; i < 100 && n < 2; i++) {
			if (shadowOf(activity).peekNextStartedActivityForResult() == null) {
				Console.settle();
			} else {
				consent = started(102);
				n++;
			}
		}
		assertNull(reply("LoginGoogle"));
		// The new token is cached before the OK result is delivered, so the lookup after consent
		// returns tok-2.
		AccountManager.get(activity).setAuthToken(account, SCOPE, "tok-2");
		shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
		await("LoginGoogle");
		assertEquals("tok-2", reply("LoginGoogle").getString("access_token"));
	}

	@Test
	public void loginGoogleNoAccount() throws Exception {
		send("LoginGoogle", "");
		Intent chooser = started(100);
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		// A cancelled account chooser (code 100) gives an empty reply. With no account, the later
		// Games calls are dropped: counts stay the same and no screen opens.
		assertEquals(0, reply("LoginGoogle").length());
		assertEquals(0, login("InitGoogle", "").length());
		send("gameService_Login", "");
		shadowOf(activity).receiveResult(started(105), Activity.RESULT_CANCELED, null);
		assertEquals(0, reply("gameService_Login").length());
		String id = activity.getString(R.string.event_sink_gem);
		long gem = Games.Events.getCount(id);
		send("eventDecreaseGem", "\"value\":3");
		assertEquals(gem, Games.Events.getCount(id));
		send("leaderBoardShowPVP", "");
		send("archievementShow", "");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void initGoogleWithoutGetAccountsRepliesEmpty() throws Exception {
		assertEquals(0, login("InitGoogle", "").length());
	}

	@Test
	public void connectionFailureWithoutResolutionNoAccount() throws Exception {
		// A silent init gets its empty reply and no dialog.
		NativeMessageUtils.receiveNativeMessage("{\"method\":\"InitGoogle\"}");
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The failure goes straight to helpers read by getField from the private fields gghelper
		// and ggservice, so renaming those fields breaks this test at run time.
		ConnectionResult failure = new ConnectionResult(ConnectionResult.SERVICE_DISABLED, null);
		((GGHelper) getField(activity, "gghelper")).onConnectionFailed(failure);
		assertEquals(0, reply("InitGoogle").length());
		// A declined sign-in ends it, so the reconnect's failure shows the dialog no more.
		send("gameService_Login", "");
		shadowOf(activity).receiveResult(started(105), Activity.RESULT_CANCELED, null);
		((GGService) getField(activity, "ggservice")).onConnectionFailed(failure);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void gameServiceLogin() throws Exception {
		assertUser(login("gameService_Login", ""), ID);
		assertEquals(0, login("gameService_Logout", "").length());
		assertTrue(logged("Games", "signOut"));
	}

	@Test
	public void leaderboardAndAchievements() throws Exception {
		String lb = activity.getString(R.string.leader_board_id);
		assertTrue(login("leaderBoardSubmitTotalPVP", "\"totalPvp\":1234").getBoolean("Status"));
		assertEquals(1234L, (long) Games.Leaderboards.getScore(lb));
		// Clearing the received messages keeps the earlier submit's reply from passing the null
		// check for the submit without totalPvp.
		ShadowNativeMessageUtils.received.clear();
		send("leaderBoardSubmitTotalPVP", "");
		assertNull(reply("leaderBoardSubmitTotalPVP"));
		send("leaderBoardShowPVP", "");
		started(103);
		send("archievementShow", "");
		started(104);
		send("achievementUnlock", "\"achievementId\":\"ach-u1\"");
		// The id is sent as a resource name, and the loop below matches the achievement by the
		// resource's value lb, so the app must resolve the name first.
		send("achievementIncrease", "\"achievementId\":\"leader_board_id\",\"achievementIncCount\":3");
		final Achievement[] u = new Achievement[2];
		Games.Achievements.load(null, true).setResultCallback(res -> {
			for (Achievement a : res.getAchievements()) {
				if (a.getAchievementId().equals("ach-u1")) u[0] = a;
				if (a.getAchievementId().equals(lb)) u[1] = a;
			}
		});
		// Runs the queued callback; if no achievement matched, u[0] or u[1] stays null and the
		// checks below throw.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Achievement.STATE_UNLOCKED, u[0].getState());
		assertEquals(3, u[1].getCurrentSteps());
	}

	@Test
	public void gameEvents() throws Exception {
		// m and ids are parallel: entry i sends value i + 2 and expects that event's count to grow
		// by it. For example, i = 1 sends eventDecreaseGold with 3 and adds 3 to the gold sink
		// count.
		String[] m = { "IncreaseGold", "DecreaseGold", "IncreaseGem", "DecreaseGem", "IncreaseStamina", "DecreaseStamina" };
		int[] ids = { R.string.event_source_gold, R.string.event_sink_gold, R.string.event_source_gem, R.string.event_sink_gem, R.string.event_food_source, R.string.event_food_sink };
		for (int i = 0; i < 6; i++) {
			String id = activity.getString(ids[i]);
			long before = Games.Events.getCount(id);
			send("event" + m[i], "\"value\":" + (i + 2));
			assertEquals(before + i + 2, Games.Events.getCount(id));
		}
	}

	@Test
	public void analytics() throws Exception {
		send("logAppEvent", "\"event\":\"buy\",\"label\":\"gem\",\"value\":7");
		assertTrue(logged("Tracker", "hit UA-00000000-1 {&t=event, &ea=buy, &el=gem, &ev=7}"));
		send("logAppView", "\"view\":\"Shop\"");
		assertTrue(logged("Tracker", "hit UA-00000000-1 {&t=screenview, &cd=Shop}"));
		// Clearing the log leaves only the calls below to check: a missing view, an empty view and
		// an event with no event name must each log nothing.
		ShadowLog.clear();
		send("logAppView", "");
		send("logAppView", "\"view\":\"\"");
		send("logAppEvent", "\"label\":\"x\"");
		assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
	}
}
