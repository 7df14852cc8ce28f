/*
 * Connects to Google Play Services for Google sign-in and answers each request through
 * NativeMessageUtils.sendMessage, either with an empty JSON object or with the access token and
 * profile fields. After initialize builds the client, a connect leads to onConnected, which checks
 * the accounts permission, fetches the token in an AsyncTask and hands it to onLogin on the UI
 * thread. Callers start either a silent init (initWithGoogle) or an explicit sign-in
 * (signInWithGoogle). Which reply is sent depends on the shared flags mSignInClicked and
 * mInitSignIn, which are cleared once a reply goes out. The host activity must forward its results
 * to onActivityResult so that consent and resolution screens can finish a pending request.
 */
package com.talvovex.heroesreborn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GGHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private final static String TAG = "GGHelper";
    /**
     * Request code for the availability dialog in checkPlayServices; onActivityResult does not
     * match it, so this dialog's result is not handled here.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    /**
     * Static, so it is shared by all instances; each init, sign-in or sign-out call overwrites it,
     * and every later reply, including those from async callbacks, goes to the most recent
     * callback.
     */
    private static String to_be_called = "";

    private AppActivity activity = null;

    /**
     * True while an explicit sign-in is pending; only then may onConnectionFailed open a
     * resolution screen or error dialog.
     */
    public boolean mSignInClicked = false;
    /**
     * True while a silent init is pending; such a request never shows UI and gets an empty reply
     * on connection failure.
     */
    public boolean mInitSignIn = false;
    /**
     * Last connection failure that had a resolution, kept so resolveSignInError can launch it
     * later.
     */
    public ConnectionResult mConnectionResult = null;
    /**
     * Set while a resolution activity is on screen, so onConnectionFailed does not replace the
     * stored result meanwhile.
     */
    public boolean mIntentInProgress;
    /**
     * Set while the auth-consent activity is open, so onConnected does not start a second token
     * fetch; onActivityResult clears it.
     */
    public boolean mIsExceptiomShowed = false;
    /**
     * Holds only the latest token task; each fetch creates a new one and overwrites it.
     */
    public AsyncTask<Void, Void, String> task = null;

    // The entry point to access the Plus API.
    private GoogleApiClient mGoogleApiClient = null;

    public GGHelper(AppActivity activity) {
        this.activity = activity;
    }
    
    public void initialize(){

        // Without Play Services the client stays null, so connect does nothing and isConnected and
        // isConnecting return false.
        if(checkPlayServices()){

            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(new Scope("profile"))
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                .build();

            Log.i(TAG, "initialize(): GoogleApiClient " + mGoogleApiClient);
        }else{
            Log.e(TAG, "Google service is not supported.");
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        Log.e(TAG, "checkPlayServices - resultCode: " + resultCode);

        // Returns true only on SUCCESS; a recoverable error shows the platform dialog yet still
        // returns false, so initialize has to be called again to build the client.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Connect to Google Play Service
     */
    public void connect(){
        if(mGoogleApiClient != null){
            Log.i(TAG, "GoogleApiClient begin connect");
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnect from Google Play Service
     */
    public void disconnect(){
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            Log.i(TAG, "GoogleApiClient begin disconnect");
            mGoogleApiClient.disconnect();
        }
    }

    public boolean isConnected(){
        return (mGoogleApiClient != null)?mGoogleApiClient.isConnected():false;
    }

    public boolean isConnecting(){
        return (mGoogleApiClient != null)?mGoogleApiClient.isConnecting():false;
    }
    
    public void onActivityResult(int requestCode, int responseCode, Intent intent){    
        // Two request codes are handled: auth consent after UserRecoverableAuthException or an
        // availability error, and the sign-in resolution started by resolveSignInError or
        // onConnectionFailed.
        if(requestCode == AppActivity.ACTIVITY_REQUEST_CODE_AUTH){
            //After the auth exception dialog returns
            mIsExceptiomShowed = false;
            // OK means the user granted access, so the token fetch is retried; anything else ends
            // the pending request with an empty reply.
            if(responseCode == Activity.RESULT_OK){
                getAndUseAuthTokenInAsyncTask();
            } else {
                mSignInClicked = false;
                mInitSignIn = false;
                JSONObject prms = new JSONObject();
                NativeMessageUtils.sendMessage(to_be_called, prms);
            }
        }else{
            //After the sign-in resolution returns
            if(requestCode == AppActivity.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN){
                // A cancelled resolution ends an explicit sign-in but leaves mInitSignIn as it is.
                if(responseCode != Activity.RESULT_OK){
                    mSignInClicked = false;
                    JSONObject prms = new JSONObject();
                    NativeMessageUtils.sendMessage(to_be_called, prms);
                }
                
                // Reconnects whatever the outcome; after an OK result the new connection reaches
                // onConnected and fetches the token.
                mIntentInProgress = false;
                if(!isConnecting()){
                	connect();
                }
            }
        }
    }
    
    public void initWithGoogle(JSONObject prms, String callback){
        // Silent path: it never shows UI. If already connected it fetches now; if connecting it
        // waits for onConnected or onConnectionFailed; otherwise it starts a connect.
        to_be_called = callback;
        Log.e(TAG, to_be_called);
        if(isConnected()){
            Log.e(TAG, "isConnected");
            mSignInClicked = false;
            mInitSignIn = true;
            getAndUseAuthTokenInAsyncTask();
        }else{
            if(isConnecting()){
                Log.e(TAG, "isConnecting");
                mSignInClicked = false;
                mInitSignIn = true;
            }else{
                Log.e(TAG, "try connect");
                mSignInClicked = false;
                mInitSignIn = true;
                connect();
            }
        }
    }

    /**
     * Sign in Google Plus
     */
    public void signInWithGoogle(JSONObject parameters, String callback){
        // Unlike init, when neither connected nor connecting it does not call connect but launches
        // the resolution stored in mConnectionResult; if none is stored, resolveSignInError only
        // logs.
        to_be_called = callback;
       
        Log.e(TAG, to_be_called);
        if(isConnected()){
            Log.e(TAG, "isConnected");
            mSignInClicked = true;
            mInitSignIn = false;
            getAndUseAuthTokenInAsyncTask();
        }else{
            if(isConnecting()){
                Log.e(TAG, "isConnecting");
                mSignInClicked = true;
                mInitSignIn = false;
            }else{
                mSignInClicked = true;
                mInitSignIn = false;
                resolveSignInError();
            }
        }
    }

    /**
     * Sign out
     */
    public void signOutFromGoogle(JSONObject parameters, String callback){
    	
        to_be_called = callback;
        Log.e(TAG, to_be_called);
        
		// Clears the default account and revokes access, then reconnects. If that reconnect fails
		// with a resolution, onConnectionFailed stores it without UI because neither flag is set,
		// ready for a later signInWithGoogle.
		if (isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
            disconnect();
            connect();
            Log.i(TAG, "GGHelper:signOutFromGoogle");
		}
        // The empty reply is sent whether or not a connection existed.
        JSONObject prms = new JSONObject();
        NativeMessageUtils.sendMessage(to_be_called, prms);
        return;
    }


    public void resolveSignInError(){
        Log.e(TAG, "resolveSignInError");
        // The resolution activity reports back under the sign-in request code, and
        // onActivityResult then reconnects.
        if (mConnectionResult != null && mConnectionResult.hasResolution()){
            try {
                Log.e(TAG, "startResolutionForResult");
                // Set before the launch so a failure callback arriving meanwhile cannot overwrite
                // mConnectionResult.
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(activity, AppActivity.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "SendIntentException" + e);
                mIntentInProgress = false;
                // The stored resolution could not be sent, so a fresh connect is tried to get a
                // new result.
                connect();
            } catch (Exception e2){
                Log.e(TAG, "Exception" + e2);
                mIntentInProgress = false;
            }
        } else{
            Log.e(TAG, "resolveSignInError failed.");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "onConnectionFailed");
        if(!result.hasResolution()){
            // With no resolution, an explicit sign-in gets the platform error dialog. It also
            // reports back under request code 100, which ends the sign-in unless it returns OK.
            if (mSignInClicked){
                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, AppActivity.ACTIVITY_REQUEST_CODE_GOOGLE_SIGN_IN).show();
            }
        }else{
            // While a resolution screen is already up, the new result is dropped rather than
            // stored.
            if (!mIntentInProgress) {
                mConnectionResult = result;
                if (mSignInClicked){
                    resolveSignInError();
                }
            }
        }
        // A silent init reports failure with an empty reply and shows no UI. Only an explicit
        // sign-in goes on to the resolution screen or the error dialog.
        if(mInitSignIn){
            JSONObject prms = new JSONObject();
            NativeMessageUtils.sendMessage(to_be_called, prms);
            mInitSignIn = false;
        }
    }
    
    @Override
    public void onConnected(Bundle arg0) {
        Log.e(TAG, "onConnected");
        // Every connection, including reconnects after suspension or sign-out, fetches a token;
        // the flags decide whether onLogin replies. While the consent screen is open the fetch is
        // left to onActivityResult.
        if (!mIsExceptiomShowed) {
            getAndUseAuthTokenInAsyncTask();
        }
    }
    
    @Override
    public void onConnectionSuspended(int arg0) {
        Log.e(TAG, "onConnectionSuspended");
        // Retries right away; a pending request is answered once the connection comes back.
        connect();
    }
    
    public void onDisconnected(){
        Log.e(TAG, "onDisconnected");
    }

    /**
     * Waits up to a second for the connection, then fetches the user's access token.
     * Blocks the calling thread.
     */
    public String getAndUseAuthTokenBlocking() {
        Log.i(TAG, "getAndUseAuthTokenBlocking(): GoogleApiClient connected: " + mGoogleApiClient.isConnected()
                + ", connectting: " + mGoogleApiClient.isConnecting());


        String sAccessToken = null;

        int milisec = 0;

        try {
            // wait until GoogleApiClient is connected
            while(!mGoogleApiClient.isConnected() && milisec < 1000){
                Log.i(TAG, "getAndUseAuthTokenBlocking(): Waiting for GoogleApiClient connect");
                Thread.sleep(100L);
                milisec += 100;
                Log.i(TAG, "getAndUseAuthTokenBlocking(): GoogleApiClient is connected = " + mGoogleApiClient.isConnected() + ", delay = " + milisec);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If still not connected, or no current person is returned, the result is null; onLogin
        // ignores null, so no reply is sent in that case.
        if(mGoogleApiClient.isConnected()){

            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            if (currentPerson != null) {

                String account = Plus.AccountApi.getAccountName(mGoogleApiClient);

                try {
                    // Uses the account name from the connected client; any exception below leaves
                    // the token null.
                    sAccessToken = GoogleAuthUtil.getToken(activity, account, "oauth2:profile https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");
                } catch(final GooglePlayServicesAvailabilityException playEx) {
                    // The token stays null here; an OK result from the dialog makes
                    // onActivityResult retry the fetch.
                    Log.e(TAG, "GooglePlayServicesAvailabilityException");
                    // This runs in the background task, so the dialog is made and shown on the UI
                    // thread. It reports back under request code 102.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog alert = GooglePlayServicesUtil.getErrorDialog(
                                    playEx.getConnectionStatusCode(),
                                    activity,
                                    AppActivity.ACTIVITY_REQUEST_CODE_AUTH);
                            alert.show();
                        }
                    });
                }catch (UserRecoverableAuthException userAuthEx) {
                    Log.e(TAG, "UserRecoverableAuthException: " + userAuthEx.getLocalizedMessage());
                    // The flag stops onConnected from fetching again while consent is pending;
                    // onActivityResult retries after an OK result or sends an empty reply
                    // otherwise.
                    mIsExceptiomShowed = true;
                    activity.startActivityForResult(userAuthEx.getIntent(), AppActivity.ACTIVITY_REQUEST_CODE_AUTH);
                }catch (IOException transientEx) {
                // network or server error, the call is expected to succeed if you try again later.
                // Don't attempt to call again immediately - the request is likely to
                // fail, you'll hit quotas or back-off.
                    Log.e(TAG, "IOException: " + transientEx.getMessage());
                    // Example: an IOException during a silent init finds mInitSignIn true, so
                    // sendLoginFailed sends an empty reply and clears both flags.
                    sendLoginFailed();
                }catch (GoogleAuthException authEx) {
                // Failure. The call is not expected to ever succeed so it should not be
                // retried.
                    Log.e(TAG, "GoogleAuthException: " + authEx.getMessage());
                    sendLoginFailed();
                }

            }
        }

        Log.i(TAG, "getAndUseAuthTokenBlocking(): token retrieved = " + (sAccessToken != null));
        return sAccessToken;
    }


    void getAndUseAuthTokenInAsyncTask() {
        Log.i(TAG, "getAndUseAuthTokenInAsyncTask start");

        // Fetches only after the accounts permission is checked; the task's blocking work runs off
        // the UI thread, and onPostExecute passes the token to onLogin on the UI thread.
        String permission = PermissionHelper.getPermissionFromTypeId(PermissionHelper.kPermissionTypeId_GET_ACCOUNTS);
        String permissionDescription = PermissionHelper.getPermissionDescriptionFromTypeId(PermissionHelper.kPermissionTypeId_GET_ACCOUNTS);
        AppPermissions.getInstance().checkPermission(activity, permission, permissionDescription, new AppPermissions.PermissionCheckListener() {
            @Override
            public void onPermissionCheckResult(String permission, AppPermissions.PermissionResult result) {
                // The token is fetched only after the permission is granted. A denial is logged
                // and answers a pending request with an empty reply.
                if (result == AppPermissions.PermissionResult.GRANTED) {
                    task = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            return getAndUseAuthTokenBlocking();
                        }

                        @Override
                        protected void onPostExecute(String accessToken) {
                            Log.d(TAG, "Access token retrieved:" + (accessToken != null));

                            onLogin(accessToken);
                        }

                    };
                    task.execute((Void) null);
                }else{
                    Log.e(TAG, "Permission denied " + permission);
                    sendLoginFailed();
                }
            }
        });
    }


    /**
     * A token fetch that failed for good answers a pending init or sign-in with an empty reply.
     */
    private void sendLoginFailed(){
        // Acts only when a request is pending; clearing both flags stops any later onLogin from
        // answering the same request again.
        if(mSignInClicked || mInitSignIn){
            mSignInClicked = false;
            mInitSignIn = false;
            NativeMessageUtils.sendMessage(to_be_called, new JSONObject());
        }
    }

    /**
     * Delivery the authentication in format JSON object.
     * @param accessToken
     */
    public void onLogin(String accessToken){
      
        // A null token, from a wait for consent or a failed fetch, sends nothing; that request is
        // answered through onActivityResult or sendLoginFailed.
        if(accessToken != null && mGoogleApiClient != null){
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            String account = Plus.AccountApi.getAccountName(mGoogleApiClient);

            String personName = currentPerson.getDisplayName();
            String userId = currentPerson.getId();

            Log.d(TAG, "account: " + account
                    +" - personName:" + personName
                    +" - userId:" + userId);

            // Explicit sign-in is checked first; if both flags were set, only mSignInClicked is
            // cleared and mInitSignIn stays pending.
            if(mSignInClicked){
                // Reply fields: access_token, id, user_name and account_name, with platform set to
                // "google".
                JSONObject prms = new JSONObject();
                try {
                    prms.put("access_token", accessToken);
                    prms.put("id", userId);
                    prms.put("platform", "google");
                    prms.put("user_name", personName);
                    prms.put("account_name", account);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                NativeMessageUtils.sendMessage(to_be_called, prms);
                mSignInClicked = false;
            }else if(mInitSignIn){
                JSONObject prms = new JSONObject();
                try {
                    prms.put("access_token", accessToken);
                    prms.put("id", userId);
                    prms.put("platform", "google");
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
}
