/*
 * Wraps the Pokkt SDK for rewarded video and an offer wall: initialize requests the phone-state
 * permission and, only on a grant, fills the shared PokktConfig, installs the video and offer wall
 * delegates and starts the SDK. showVideo plays a ready video, or when none is ready it reports
 * failure to the native side as "playPokktVideo" and asks the SDK to cache another. showOfferWall
 * opens the wall with the same config. Activity start and stop open and close an SDK session, and
 * resume checks for pending coins, each only after initialization.
 */
package com.talvovex.heroesreborn.ads;

import android.app.Activity;
import android.util.Log;

import com.ixremex.nativemessage.android.NativeMessageUtils;
import com.app.pokktsdk.PokktConfig;
import com.app.pokktsdk.PokktManager;
import com.app.pokktsdk.enums.PokktIntegrationType;
import com.talvovex.heroesreborn.AppPermissions;
import com.talvovex.heroesreborn.PermissionHelper;
import com.talvovex.heroesreborn.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PokktHelper
    implements AdInterface
{
    private final String TAG = "PokktHelper";
    /**
     * Filled in during initialize before mInitialized becomes true, then passed to every later SDK
     * call, so every guarded call below sees the full settings.
     */
    private PokktConfig pokktConfig = new PokktConfig();
    
    private Activity mActivity = null;
    /**
     * Set only in the grant branch of the permission callback; after a denial every public method
     * stays a no-op.
     */
    private boolean mInitialized = false;
    
    public PokktHelper(Activity activity)
    {
        mActivity = activity;
        
        Log.i(TAG, "PokktHelper constructed");
    }
    
    public void initialize()
    {
        if (!mInitialized)
        {
            // The phone-state permission gates this SDK; without a grant nothing below is
            // configured and a later initialize asks again.
            final String permission = PermissionHelper.getPermissionFromTypeId(PermissionHelper.kPermissionTypeId_READ_PHONE_STATE);
            final String description = PermissionHelper.getPermissionDescriptionFromTypeId(PermissionHelper.kPermissionTypeId_READ_PHONE_STATE);
            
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
                                String pokktAppId  = mActivity.getString(R.string.pokkt_app_id);
                                String pokktSecuKey  = mActivity.getString(R.string.pokkt_security_key);
                                
                                pokktConfig.setSecurityKey(pokktSecuKey);
                                pokktConfig.setApplicationId(pokktAppId);
                                // integrate both video campaigns and offerwall
                                pokktConfig.setIntegrationType(PokktIntegrationType.INTEGRATION_TYPE_ALL);

                                pokktConfig.setAutoCacheVideo(true);
                                pokktConfig.setCloseOnSuccessFlag(false);

                                pokktConfig.setOfferWallAssetValue("");
                                
                                //Init Pokkt
                                PokktManager.setVideoCampaignDelegate(new PokktVideoDelegate());
                                // The video delegate is what reports a rewarded video back to the
                                // native side through SendNativeMessage; the offer wall delegate
                                // only logs.
                                PokktManager.setOfferwallCampaignDelegate(new PokktOfferWallDelegate());
                                PokktManager.initPokkt(mActivity, pokktConfig);
                                mInitialized = true;  
                                
                                Log.i(TAG, "PokktHelper initialized");
                            } else
                            {
                                Log.e(TAG, "PokktHelper is NOT initialize because permission denied");
                            }
                        }
                    });
        }
    }
    
    public void showOfferWall()
    {
        if (mInitialized)
        {
            // Opens the offer wall; earned coins arrive in PokktOfferWallDelegate, which only logs
            // them.
            PokktManager.getCoins(mActivity, pokktConfig);
        }
    }
    
    public void showVideo()
    {
        if (mInitialized)
        {
            
            // When no video is available, the native side gets
            // {"AvailableVideo":false,"Status":false,"Gem":0} at once and another video is
            // requested for the next call; a successful play is reported later by the video
            // delegate.
            boolean bAvailableVideo = PokktManager.isVideoAvailable();
            if (bAvailableVideo)
            {
                //Method to play video ad
                PokktManager.playVideoCampaign(mActivity, pokktConfig);
            }
            else
            {
                Log.d(TAG, "Video not available");
                
                PokktHelper.SendNativeMessage(false, false, 0);
                
                PokktManager.cacheVideoCampaign(mActivity, pokktConfig);
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////
    //  IMPLEMENTATION OF AdInterface
    ////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityStart()
    {
        // Session calls need the config and the activity, so they wait for initialize; a start
        // before the permission grant opens no session.
        if (mInitialized){
            
            //Method used to start the session in Pokkt.
            PokktManager.startSession(mActivity, pokktConfig);
        }
    }

    @Override
    public void onActivityStop()
    {
        if (mInitialized){
            
            //Method used to end the session in Pokkt.
            PokktManager.endSession();
        }
    }

    @Override
    public void onActivityResume()
    {
        // Pending coins are requested on every resume once initialized.
        if (mInitialized){
            
            //Method is used to get pending earn coins to earn by player.
            PokktManager.getPendingCoins(mActivity);
        }
    }

    @Override
    public void onActivityPause()
    {
        
    }
        
    ////////////////////////////////////////////////////////////////////
    //  STATIC UTIL
    ////////////////////////////////////////////////////////////////////
    public static void SendNativeMessage(boolean bAvailableVideo, boolean bCompleteVideo, int gem){
        // Static so the video delegate can call it without an instance; the message is sent after
        // the try block even if a put failed.
        JSONObject nativeData = new JSONObject();
        try {
            nativeData.put("AvailableVideo", bAvailableVideo);            
            nativeData.put("Status", bCompleteVideo);
            nativeData.put("Gem", gem);
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        NativeMessageUtils.sendMessage("playPokktVideo", nativeData);
    } 
}
