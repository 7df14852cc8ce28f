/*
 * Wraps the AdColony video SDK for the game: initialize asks for the internet permission, and only
 * on a grant does it configure the SDK and register this object for availability changes, which
 * set mAvailableVideo. playAdColony shows a video only when both flags are set. The outcome of
 * each finished attempt goes back to the native side through SendNativeMessage under the
 * "playAdColony" message name, and so does a refused request. The AdInterface callbacks forward
 * activity pause and resume to the SDK once it is configured.
 */
package com.talvovex.heroesreborn.ads;

import android.app.Activity;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.talvovex.heroesreborn.AppPermissions;
import com.talvovex.heroesreborn.PermissionHelper;
import com.talvovex.heroesreborn.R;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own availability listener and ad listener, so SDK callbacks land on the same
 * instance whose flags gate playback.
 */
public class AdColonyHelper
    implements AdColonyAdAvailabilityListener
    , AdColonyAdListener
    , AdInterface
{
	private final String TAG = "AdColonyHelper";    
    /**
     * Held for resource lookups, the permission check and the SDK calls that need an Activity.
     */
    private Activity mActivity = null;
    
    private String mAppId;
    /**
     * Used to configure the SDK, to create each video ad, and as the zone that availability
     * callbacks must match.
     */
    private String mZoneId;
        
    /**
     * Written only by onAdColonyAdAvailabilityChange, and stays false until the SDK reports a
     * video for this zone.
     */
    private boolean mAvailableVideo = false;
    /**
     * Becomes true only inside the permission callback after a grant, so after a denial every
     * other method is a no-op or sends a failure message.
     */
    private boolean mInitialized = false;
    
    /**
     * Only reads the two IDs from resources; nothing is configured until initialize is called.
     */
    public AdColonyHelper(Activity activity)
    {
    	mActivity = activity;
        
        mAppId = mActivity.getString(R.string.adcolony_app_id);
        mZoneId = mActivity.getString(R.string.adcolony_zone_id);
        
        Log.i(TAG, "AdColonyHelper constructed");

    }
    
    public void initialize()
    {
        // Once a grant has configured the SDK, repeated calls do nothing; after a denial
        // mInitialized stays false, so a later call asks for the permission again.
        if (!mInitialized)
        {   
            final String permission = PermissionHelper.getPermissionFromTypeId(PermissionHelper.kPermissionTypeId_INTERNET);
            final String description = PermissionHelper.getPermissionDescriptionFromTypeId(PermissionHelper.kPermissionTypeId_INTERNET);
            
            AppPermissions.getInstance().checkPermission(mActivity, 
                    permission, 
                    description,
                    new AppPermissions.PermissionCheckListener()
                    {
                        @Override
                        public void onPermissionCheckResult(String aPermission, AppPermissions.PermissionResult aResult)
                        {
                            if (aResult == AppPermissions.PermissionResult.GRANTED)
                            {
                		        // The "version:1.0,store:google" string is passed as the SDK
                		        // client options, together with the app and zone IDs read in the
                		        // constructor.
                		        AdColony.configure(mActivity, 
                		        		"version:1.0,store:google", 
                		        		mAppId, 
                                        mZoneId);

                                // add the call back
            			        AdColony.addAdAvailabilityListener(AdColonyHelper.this);

            			        // Until this is set, onAdColonyAdAvailabilityChange treats every
            			        // report as unavailable and onActivityResume and onActivityPause
            			        // skip the SDK.
            			        mInitialized = true;         
            			        
            	                Log.i(TAG, "AdColonyHelper initialized");
                            } else
                            {
                                Log.e(TAG, "AdColonyHelper is NOT initialize because permission denied");
                            }
                        }
                    });
        }
    }

    public boolean isInitialized()
    {
        return mInitialized;
    }
    //--------------------------------------------------------------
    // process ad request
    //----------------------------------------------------------------    
	public void playAdColony() 
	{
        // Both flags must hold; a new video ad is built for each call, and its result comes back
        // through onAdColonyAdAttemptFinished rather than from this method.
        if (mInitialized && mAvailableVideo)
        {
            // argument is zone id
            AdColonyVideoAd ad = new AdColonyVideoAd(mZoneId);
            // withListener expects this to implement AdColonyAdListener     
            ad.withListener(this);
            ad.show();
        }
        else
        {
            Log.i(TAG, (!mAvailableVideo ? "Video is not available" : "") + (!mInitialized ? ", AdColonyHelper not initialize" : ""));

            // Tells the caller at once that nothing will play, as
            // {"AvailableVideo":false,"Status":false}.
            SendNativeMessage(false, false);
        }
	}
	
	//----------------------------------------------------------------
	// implement AdInterface
	//----------------------------------------------------------------
	@Override
    public void onActivityStart()
	{
	    
	}

    @Override
    public void onActivityStop()
    {
        
    }

    @Override
    public void onActivityResume()
    {
        // Here WE resume AdColony. NOT the activity!
        if (mInitialized){
            // Reached only after configure has run; before initialization resume and pause are
            // skipped entirely.
            AdColony.resume(mActivity);            
        }
    }

    @Override
    public void onActivityPause()
    {
        // pause AdColony
        if (mInitialized){
            AdColony.pause();            
        }
    }
    
	//----------------------------------------------------------------
	// implement AdColonyAdAvailabilityListener
	//----------------------------------------------------------------
    @Override
    public void onAdColonyAdAvailabilityChange(boolean isVideoAvailable, String inZoneId)
    {
        // A report that is unavailable, is for another zone, or comes before initialization clears
        // the flag and sends a failure message, so the native side can receive "playAdColony"
        // failures it never asked for.
        if (mInitialized && isVideoAvailable && mZoneId.equals(inZoneId))
        {
            mAvailableVideo = true;        
        }  
        else
        {
            Log.d(TAG, "Video is not available");
            mAvailableVideo = false;
            
            SendNativeMessage(false, false);
        }
    }
    
	//----------------------------------------------------------------
	// implement AdColonyAdListener
	//----------------------------------------------------------------
    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd inAd)
    {
        // shown() alone decides the outcome: true sends AvailableVideo and Status both true, and
        // false sends both false.
        boolean bShown = inAd.shown();
        Log.d(TAG, "onAdColonyAdAttemptFinished , Shown = " + bShown);
        if (bShown) {
            SendNativeMessage(true, true);
        } else {
            SendNativeMessage(false, false);
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd inAd)
    {
        Log.d(TAG, "onAdColonyAdStarted");
    }
    
    ////////////////////////////////////////////////////////////////////
    //  STATIC UTIL
    ////////////////////////////////////////////////////////////////////
    public static void SendNativeMessage(boolean bAvailableVideo, boolean bCompleteVideo){
        // Static, so it needs no instance; the message is sent after the try block, so it goes out
        // even if a put failed, carrying whatever keys were added.
        JSONObject nativeData = new JSONObject();
        try {
            nativeData.put("AvailableVideo", bAvailableVideo);            
            nativeData.put("Status", bCompleteVideo);
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        // The refusal in playAdColony, loss of availability and the attempt result all share this
        // name, so the receiver tells them apart only by the two booleans.
        NativeMessageUtils.sendMessage("playAdColony", nativeData);
    }
}
