/*
 * Receives offer wall callbacks from the Pokkt SDK and only logs them, so no coin count from here
 * reaches the game.
 */
package com.talvovex.heroesreborn.ads;

import android.content.Context;
import android.util.Log;

import com.app.pokktsdk.delegates.OfferwallCampaignDelegate;

public class PokktOfferWallDelegate implements OfferwallCampaignDelegate {
    private final String TAG = "PokktOfferwalDelegate";

    @Override
    public void earnedCoins(int aNumberOfCoin) {

        // -1 is the no-coins value in both earnedCoins overloads; any other count, including 0, is
        // logged as earned.
        if (aNumberOfCoin == -1) {
          
            // No Coins earned
            Log.d(TAG, "No Points Earned");

        } else {
            Log.d(TAG, "Points earned " + aNumberOfCoin);
        }
    }

    @Override
    public void earnedCoins(int aNumberOfCoin, String aTransactionId) {
        if (aNumberOfCoin == -1) {
            Log.d(TAG, "No Points Earned");
        } else {

            Log.d(TAG, "Points earned " + aNumberOfCoin + " with transaction id " + aTransactionId);
        }
        
    }

    @Override
    public void onOfferwallCampaignCheck(Context context,
            boolean aOffersAvailable) {

        if (aOffersAvailable) {
            Log.d(TAG, "Campaigns Available!!");
        } else {
            Log.d(TAG, "No Campaigns Available!!");
        }
    }

    @Override
    public void onOfferwallClosed(Context context) {
        Log.d(TAG, "onOfferwallClosed");
    }
    
    @Override
    public void requestFailed(String aReason) {

        Log.d(TAG, "request failed: " + aReason);
    }
}
