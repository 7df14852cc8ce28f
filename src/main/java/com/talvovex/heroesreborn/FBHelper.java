/*
 * Bridges Facebook login to the game's message channel. Each request first stores its callback
 * name in the static to_be_called. Init, sign-out, and sign-in with an existing token reply at
 * once; otherwise the reply comes later from the FacebookCallback methods, once LoginManager's
 * result arrives through onActivityResult. Because the callback name is shared, a new request made
 * before a login result arrives sends that result to the newer name.
 */
package com.talvovex.heroesreborn;

import android.content.Intent;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook sign-in, answered like GGHelper: every reply goes to the callback name of the latest init,
 * sign-in or sign-out call, and an empty JSON object means cancelled, failed or signed out.
 */
public class FBHelper implements FacebookCallback<LoginResult> {

	private static final String TAG = "FBHelper";

	/**
	 * Static, so it is shared by every instance; it stays empty until the first request.
	 */
	private static String to_be_called = "";

	private AppActivity activity = null;
	private final CallbackManager mCallbackManager;

	public FBHelper(AppActivity activity) {
		this.activity = activity;
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, this);
	}

	public void onResume() {
		AppEventsLogger.activateApp(activity);
	}

	public void onPause() {
		AppEventsLogger.deactivateApp(activity);
	}

	/**
	 * The activity must pass its results here, or a login started by logInWithReadPermissions
	 * never reaches onSuccess, onCancel or onError.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/** The quiet path: replies with the signed-in user, or {}, and shows no login screen. */
	public void initWithFacebook(JSONObject prms, String callback) {
		to_be_called = callback;
		sendCurrentUser();
	}

	public void signInWithFacebook(JSONObject prms, String callback) {
		to_be_called = callback;
		if (AccessToken.getCurrentAccessToken() != null) {
			sendCurrentUser();
		} else {
			// Asks only for public_profile; the reply comes later through this class's callbacks,
			// not from this call.
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
		}
	}

	public void signOutFromFacebook(JSONObject prms, String callback) {
		to_be_called = callback;
		LoginManager.getInstance().logOut();
		// Replies with an empty object right after logOut, the same shape as a cancel.
		NativeMessageUtils.sendMessage(to_be_called, new JSONObject());
	}

	@Override
	public void onSuccess(LoginResult result) {
		sendCurrentUser();
	}

	@Override
	public void onCancel() {
		NativeMessageUtils.sendMessage(to_be_called, new JSONObject());
	}

	@Override
	public void onError(FacebookException error) {
		Log.e(TAG, "Login failed: " + error.getMessage());
		NativeMessageUtils.sendMessage(to_be_called, new JSONObject());
	}

	/**
	 * Without a current token the reply is an empty object. With one, it carries the token, user
	 * id, platform and profile name, or "" when no profile is loaded. A JSONException is only
	 * printed, so a partly filled object may still be sent.
	 */
	private void sendCurrentUser() {
		JSONObject prms = new JSONObject();
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null) {
			Profile profile = Profile.getCurrentProfile();
			try {
				prms.put("access_token", token.getToken());
				prms.put("id", token.getUserId());
				prms.put("platform", "facebook");
				prms.put("user_name", profile != null ? profile.getName() : "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		NativeMessageUtils.sendMessage(to_be_called, prms);
	}
}
