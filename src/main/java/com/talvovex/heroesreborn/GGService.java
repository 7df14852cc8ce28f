/*
 * Bridges the game's native side to Google Play Games. A caller starts a silent init or an
 * explicit sign-in and passes a callback name, which is kept in to_be_called; the GoogleApiClient
 * callbacks later answer that name through NativeMessageUtils. Two flags, mSignInClicked and
 * mInitSignIn, record which flow is pending: onConnected runs a background wait and then onLogin
 * sends the player's id and name, while onConnectionFailed either starts a resolution intent or
 * answers with an empty object. Activity results under the AppActivity request codes must be
 * forwarded to onActivityResult so reconnects happen. Leaderboard, achievement and event calls act
 * only while connected and otherwise just log.
 */
package com.talvovex.heroesreborn;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import org.json.JSONException;
import org.json.JSONObject;

public class GGService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static String LEADER_BOARD_TOTAL_PVP = "totalPvp";
	public static String ACHIEVEMENT_ID = "achievementId";
	public static String ACHIEVEMENT_INC_COUNT = "achievementIncCount";
	public static String VALUE = "value";
	private static final String TAG = "GGService";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
	private AppActivity activity = null;
	/**
	 * Callback name of the most recent init, sign-in or sign-out request. It is static, so every
	 * instance shares it, and a newer request overwrites the name that an earlier pending request
	 * would have been answered on.
	 */
	private static String to_be_called = "";
	/**
	 * True if the sign-in button was clicked. When true, we know to resolve all
	 * issues preventing the user from signing in.
	 */
	public boolean mSignInClicked = false;
	/**
	 * Set by initWithGoogle for a silent init; onLogin or onConnectionFailed answers it and clears
	 * it. Each entry method sets at most one of this flag and mSignInClicked.
	 */
	public boolean mInitSignIn = false;
	/**
	 * True while a resolution intent started by resolveSignInError is showing. During that time
	 * onConnectionFailed keeps the stored result instead of replacing it, and the GM sign-in
	 * result clears the flag.
	 */
	public boolean mIntentInProgress;
	/**
	 * Stores the connection result from onConnectionFailed callbacks so that we
	 * can resolve them when the user clicks sign-in.
	 */
	public ConnectionResult mConnectionResult = null;
	/**
	 * While true, onConnected skips the token step; an auth request result resets it to false.
	 */
	public boolean mIsExceptiomShowed = false;

	/**
	 * Most recently started background task; each call to getAndUseAuthTokenInAsyncTask replaces
	 * it.
	 */
	public AsyncTask<Void, Void, String> task = null;
	/**
	 * Stays null when Play Services is unavailable or initialize was not called; connect,
	 * isConnected and isConnecting then treat the client as absent.
	 */
	private GoogleApiClient mGoogleApiClient = null;

	public GGService(AppActivity activity) {
		this.activity = activity;
	}

	/**
	 * Must run before connect. It builds the client with the Games API and the games scope and
	 * registers this object for both connection callbacks, but does not connect it.
	 */
	public void initialize() {
		// Check GooglePlayServices
		if (checkPlayServices()) {
			// Build GoogleApi with permission
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Games.API)
					.addScope(new Scope("https://www.googleapis.com/auth/games"))
					.build();
			Log.i(TAG, "initialize(): GoogleApiClient " + mGoogleApiClient);
		} else {
			Log.e(TAG, "Google service is not supported.");
		}
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. For a recoverable code it also shows
	 * the platform error dialog under PLAY_SERVICES_RESOLUTION_REQUEST, a request code that
	 * onActivityResult only logs.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);

		Log.e(TAG, "checkPlayServices - resultCode: " + resultCode);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	public void connect() {
		if (mGoogleApiClient != null) {
			// Connect mGoogleApiClient
			Log.i(TAG, "GoogleApiClient begin connect");
			mGoogleApiClient.connect();
		}
	}

	public void disconnect() {
		// Only a connected client is disconnected; a client that is still connecting is left
		// alone.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Disconnect mGoogleApiClient
			Log.i(TAG, "GoogleApiClient begin disconnect");
			mGoogleApiClient.disconnect();
		}
	}

	public boolean isConnected() {
		return mGoogleApiClient != null ? mGoogleApiClient.isConnected() : false;
	}

	public boolean isConnecting() {
		return mGoogleApiClient != null ? mGoogleApiClient.isConnecting()
				: false;
	}

	/**
	 * Dispatches on request code. The auth result either continues to the token step or cancels
	 * both flows and answers with an empty object. The sign-in result clears mIntentInProgress and
	 * reconnects unless a connect is already running, answering empty first if the user did not
	 * return OK. A leaderboard or achievement screen that returns non-OK forces a disconnect
	 * before the reconnect.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AppActivity.ACTIVITY_REQUEST_CODE_AUTH) {
			mIsExceptiomShowed = false;
			if (resultCode == Activity.RESULT_OK) {
				getAndUseAuthTokenInAsyncTask();
			} else {
				mSignInClicked = false;
				mInitSignIn = false;
				NativeMessageUtils.sendMessage(to_be_called, new JSONObject());
			}
		} else {
			if (requestCode == AppActivity.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN_GM) {
				// This time, depending on the result, we callConnect again.
				if (resultCode != Activity.RESULT_OK) {
					mSignInClicked = false;
					NativeMessageUtils
							.sendMessage(to_be_called, new JSONObject());
				}
				mIntentInProgress = false;
				if (!isConnecting())
					connect();
			} else if (requestCode == AppActivity.ACTIVITY_REQUEST_CODE_LOEADER_BOARD || requestCode == AppActivity.ACTIVITY_REQUEST_CODE_ACHIVEMENT) {
				if (resultCode != Activity.RESULT_OK) {
					disconnect();
				}
				if (!isConnecting())
					connect();
			} else {
				Log.i(TAG, "onActivityResult:" + requestCode + " - "
						+ resultCode);
			}
		}
	}

	/**
	 * Silent path: mInitSignIn is set and mSignInClicked cleared, so a connection failure answers
	 * the callback with an empty object instead of showing UI. When already connected, the player
	 * data is sent through the async token step; while connecting, onConnected does it.
	 */
	public void initWithGoogle(JSONObject prms, String callbackName) {
		Log.i(TAG, "initWithGoogle");
		to_be_called = callbackName;
		Log.e(TAG, to_be_called);
		if (isConnected()) {
			Log.e(TAG, "isConnected");
			mSignInClicked = false;
			mInitSignIn = true;
			getAndUseAuthTokenInAsyncTask();
		} else if (isConnecting()) {
			Log.e(TAG, "isConnecting");
			mSignInClicked = false;
			mInitSignIn = true;
		} else {
			// No Connected, try to connect
			Log.e(TAG, "try connect");
			mSignInClicked = false;
			mInitSignIn = true;
			connect();
		}
	}

	/**
	 * Explicit path: with mSignInClicked set, a disconnected client is not reconnected here;
	 * instead the last stored ConnectionResult is resolved. If none was stored, resolveSignInError
	 * only logs and the callback is not answered here.
	 */
	public void signInWithGoogle(JSONObject prms, String callbackName) {
		Log.i(TAG, "signInWithGoogle");
		to_be_called = callbackName;
		Log.e(TAG, to_be_called);
		if (isConnected()) {
			Log.e(TAG, "isConnected");
			mSignInClicked = true;
			mInitSignIn = false;
			getAndUseAuthTokenInAsyncTask();
		} else if (isConnecting()) {
			Log.e(TAG, "isConnecting");
			mSignInClicked = true;
			mInitSignIn = false;
		} else {
			// Not connected, try to resolve the stored connection error
			mSignInClicked = true;
			mInitSignIn = false;
			resolveSignInError();
		}
	}

	/**
	 * Answers the callback with an empty object whether or not a sign-out happened. When connected
	 * it signs out, disconnects and reconnects at once, so the next connection outcome runs
	 * through the callbacks with whatever flags are still set.
	 */
	public void signOutFromGoogle(JSONObject prms, String callbackName) {
		to_be_called = callbackName;
		Log.e(TAG, to_be_called);
		if (isConnected()) {
			Games.signOut(mGoogleApiClient);
			disconnect();
			connect();
			Log.i(TAG, "GGService:signOutFromGoogle");
		}
		NativeMessageUtils.sendMessage(to_be_called, new JSONObject());
	}

	/* A helper method to resolve the current ConnectionResult error. */
	public void resolveSignInError() {
		Log.e(TAG, "resolveSignInError");
		// Needs a stored result that has a resolution. mIntentInProgress is set before starting,
		// so onConnectionFailed will not overwrite the stored result while the intent is up.
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				Log.e(TAG, "startResolutionForResult");
				mIntentInProgress = true;
				mConnectionResult.startResolutionForResult(activity, AppActivity.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN_GM);
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, "SendIntentException" + e);
				// The intent was canceled before it was sent. Return to the
				// default
				// state and attempt to connect to get an updated
				// ConnectionResult.
				mIntentInProgress = false;
				connect();
			} catch (Exception e) {
				Log.e(TAG, "Exception" + e);
				// Any other failure only resets the flag; no reconnect is attempted.
				mIntentInProgress = false;
			}
		} else {
			Log.e(TAG, "resolveSignInError failed.");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "onConnectionFailed");
		if (!connectionResult.hasResolution()) {
			// With no resolution, an explicit sign-in gets the error dialog. It reports back under
			// code 105, the same path as a resolution result, which ends the sign-in unless it
			// returns OK, so the reconnect that follows shows no second dialog.
			if (mSignInClicked) {
				GooglePlayServicesUtil.getErrorDialog(
						connectionResult.getErrorCode(), activity, AppActivity.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN_GM).show();
			}
		} else {
			// Store the connectionResult, so we can use it later to
			// resolve the issue. We are already on the UI thread so
			// we can directly start the resolution intent.
			if (!mIntentInProgress) {
				this.mConnectionResult = connectionResult;
				if (mSignInClicked) {
					resolveSignInError();
				}
			}
		}
		// A silent init never starts a resolution or shows the dialog. It answers its callback
		// with an empty object and clears the flag, so it is answered once.
		if(mInitSignIn) {
			NativeMessageUtils.sendMessage(to_be_called, new JSONObject());
			mInitSignIn = false;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.e(TAG, "onConnected");
		// Every successful connection, including those after sign-out or a dismissed screen, runs
		// the token step and onLogin, which sends data only if a flow flag is set.
		if (!mIsExceptiomShowed) {
			getAndUseAuthTokenInAsyncTask();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.e(TAG, "onConnectionSuspended");
		// Reconnects immediately whenever the connection is suspended, whatever the cause value.
		connect();
	}

	public void onDisconnected() {
		Log.e(TAG, "onDisconnected");
	}

	/**
	 * Runs on the background thread and polls isConnected every 100 ms for at most ten sleeps:
	 * milisec goes 0, 100, …, 1000 and the loop stops, about one second in all. sAccessToken is
	 * never assigned here, so null is returned, and onPostExecute ignores it. An interrupt just
	 * ends the wait early.
	 */
	public String getAndUseAuthTokenBlocking() {
		String sAccessToken = null;
		Log.i(TAG, "getAndUseAuthTokenBlocking(): GoogleApiClient connected: "
				+ mGoogleApiClient.isConnected() + ", connectting: "
				+ mGoogleApiClient.isConnecting());
		int milisec = 0;
		try {

			while (!mGoogleApiClient.isConnected() && milisec < 1000) {
				Log.i(TAG,
						"getAndUseAuthTokenBlocking(): Waiting for GoogleApiClient connect");
				Thread.sleep(100);
				milisec += 100;
				Log.i(TAG,
						"getAndUseAuthTokenBlocking(): GoogleApiClient is connected = "
								+ mGoogleApiClient.isConnected()
								+ ", delay = "
								+ milisec);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "getAndUseAuthTokenBlocking(): token = " + sAccessToken);
		return sAccessToken;
	}

	/**
	 * onLogin runs in onPostExecute on the UI thread after the wait, whether or not the client
	 * connected in that time.
	 */
	void getAndUseAuthTokenInAsyncTask() {
		Log.i(TAG, "getAndUseAuthTokenInAsyncTask start");
		task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return getAndUseAuthTokenBlocking();
			}

			@Override
			protected void onPostExecute(String token) {
				onLogin();
			}
		};
		task.execute((Void) null);
	}

	/**
	 * Only one pending flow is answered: an explicit sign-in takes precedence over a silent init,
	 * and the other flag is left set. The payload puts the player id under both id and
	 * account_name and the display name under user_name. With neither flag set, nothing is sent.
	 */
	public void onLogin() {
		if (mGoogleApiClient != null) {
			Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
			String account = p.getPlayerId();
			String personName = p.getDisplayName();
			String userId = p.getPlayerId();
			Log.d(TAG, "account: " + account + " - personName:" + personName
					+ " - userId:" + userId);
			if (mSignInClicked) {
				JSONObject prms = new JSONObject();
				try {
					prms.put("id", userId);
					prms.put("user_name", personName);
					prms.put("account_name", account);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				NativeMessageUtils.sendMessage(to_be_called, prms);
				mSignInClicked = false;
			} else if (mInitSignIn) {
				JSONObject prms = new JSONObject();
				try {
					prms.put("id", userId);
					prms.put("user_name", personName);
					prms.put("account_name", account);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				NativeMessageUtils.sendMessage(to_be_called, prms);
				mInitSignIn = false;
			}
		}
	}

	/**
	 * Scores are submitted without waiting for a result; while disconnected the score is dropped,
	 * not queued.
	 */
	public void leaderBoard_SubmitScore(String leaderBoardId, int score) {
		if (isConnected()) {
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderBoardId,
					score);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void leaderBoard_Show() {
		if (isConnected()) {
			// The result comes back under the leaderboard request code, which onActivityResult
			// handles.
			activity.startActivityForResult(Games.Leaderboards
					.getAllLeaderboardsIntent(mGoogleApiClient), AppActivity.ACTIVITY_REQUEST_CODE_LOEADER_BOARD);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void achievement_Unlock(String achivementId) {
		if (isConnected()) {
			// The id is first looked up as the name of a string resource in the app package. If
			// such a resource exists, its text becomes the achievement id; getIdentifier returns 0
			// when none exists, and the raw id is used as is.
			String achievementKeyId = achivementId;
			int resId = activity.getResources().getIdentifier(achivementId,
					"string", activity.getPackageName());
			if (resId != 0)
				achievementKeyId = activity.getResources().getString(resId);
			Games.Achievements.unlock(mGoogleApiClient, achievementKeyId);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void achievement_Increase(String achivementId, int count) {
		if (isConnected()) {
			String achievementKeyId = achivementId;
			// Same resource-name lookup as achievement_Unlock, then the achievement is incremented
			// by count steps.
			int resId = activity.getResources().getIdentifier(achivementId,
					"string", activity.getPackageName());
			if (resId != 0)
				achievementKeyId = activity.getResources().getString(resId);
			Games.Achievements.increment(mGoogleApiClient, achievementKeyId,
					count);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void loadAllAchievements() {
		Log.i(TAG, "loadAllAchievements()");
		// Unlike the other calls, this one has no connection check. The true flag forces a reload;
		// the result is only logged, one line per achievement, and the buffer is released after
		// the loop.
		Games.Achievements.load(mGoogleApiClient, true).setResultCallback(
				new ResultCallback<Achievements.LoadAchievementsResult>() {
					@Override
					public void onResult(
							Achievements.LoadAchievementsResult loadAchievementsResult) {
						AchievementBuffer achievementBuffer = loadAchievementsResult
								.getAchievements();
						for (Achievement achievement : achievementBuffer) {
							String name = achievement.getName();
							String id = achievement.getAchievementId();
							boolean isUnlocked = achievement.getState() == Achievement.STATE_UNLOCKED;
							Log.i(TAG, name + ", id: " + id + ": " + isUnlocked
									+ ", state: " + achievement.getState());
						}
						achievementBuffer.release();
					}
				});
	}

	public void achievement_Show() {
		if (isConnected()) {
			activity.startActivityForResult(Games.Achievements
					.getAchievementsIntent(mGoogleApiClient), AppActivity.ACTIVITY_REQUEST_CODE_ACHIVEMENT);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}
	
	/**
	 * Each event method adds the given amount to the named event; when not connected it only logs
	 * and the amount is not recorded.
	 */
	public void event_SourceGold(String sourceGoldId, int gold) {
		if (isConnected()) {
			Games.Events.increment(mGoogleApiClient, sourceGoldId, gold);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void event_SinkGold(String sinkGoldId, int gold) {
		if (isConnected()) {
			Games.Events.increment(mGoogleApiClient, sinkGoldId, gold);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void event_SourceGem(String sourceGemId, int gem) {
		if (isConnected()) {
			Games.Events.increment(mGoogleApiClient, sourceGemId, gem);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void event_SinkGem(String sinkGemId, int gem) {
		if (isConnected()) {
			Games.Events.increment(mGoogleApiClient, sinkGemId, gem);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void event_SourceFood(String sourceFoodId, int food) {
		if (isConnected()) {
			Games.Events.increment(mGoogleApiClient, sourceFoodId, food);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}

	public void event_SinkFood(String sinkFoodId, int food) {
		if (isConnected()) {
			Games.Events.increment(mGoogleApiClient, sinkFoodId, food);
		} else {
			Log.i(TAG, "GoogleAPIClient is not connected");
		}
	}
}
