package com.talvovex.heroesreborn.ads;

import android.util.Log;

import com.app.pokktsdk.delegates.VideoCampaignDelegate;
import com.app.pokktsdk.model.VideoResponse;

public class PokktVideoDelegate implements VideoCampaignDelegate {

    private final String TAG = "PokktVideoDelegate";
    
    @Override
    public void onVideoCompleted() {
        
        // Called when video ad being served has completed playing
        Log.d(TAG, "Video Completed");
    }

    @Override
    public void onVideoSkipped() {
        // Called when the user skipped the video ad being served before video playback completes
        Log.d(TAG, "Video Skipped");
    }

    @Override
    public void onVideoClosed(boolean backPressed) {
        
        // Called when the video ad being served has been closed, with an input to indicate if it was closed due to back press or not
        Log.d(TAG, "Video Closed, backPress = "+ backPressed);
    }

    @Override
    public void onVideoDisplayed() {
        // Called when the the video ad being has started playing.
        Log.d(TAG, "Video Displayed");
    }

    @Override
    public void onVideoGratified(VideoResponse videoResponse) {
        // Called when VCs have to be awarded to the user.
        Log.d(TAG, "videoResponse.getCoinStatus " + videoResponse.getCoinStatus());
        if("1".equalsIgnoreCase(videoResponse.getCoinStatus())){
            if(!"".equalsIgnoreCase(videoResponse.getTransactionId()))
            {
                Log.d(TAG, "Transaction id "+videoResponse.getTransactionId());
            }else{
                
                Log.d(TAG, "Points earned " + videoResponse.getCoins());
              
            }
            // coins arrive as a decimal string; the game gets whole gems
            String sCoin = videoResponse.getCoins();
            float fCoin = Float.parseFloat(sCoin);
            int nCoin = (int)fCoin;
            Log.d(TAG, "Points earned " + nCoin);
            
            PokktHelper.SendNativeMessage(true, true, nCoin);
            
        }
    }

    @Override
    public void onDownloadCompleted(float progress) {
        Log.d(TAG, "Video download completed! video vc is: " + progress);
    }

    @Override
    public void onDownloadFailed(String reason) {
        // Download of the video ad failed with the reason.
        Log.d(TAG, "Video download error: " + reason);
    }
}
