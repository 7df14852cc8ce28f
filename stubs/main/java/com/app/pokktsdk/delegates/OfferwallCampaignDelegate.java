// Stand-in for the Pokkt SDK: offer-wall callbacks.
package com.app.pokktsdk.delegates;

import android.content.Context;

public interface OfferwallCampaignDelegate {
    void earnedCoins(int coins);

    void earnedCoins(int coins, String transactionId);

    void onOfferwallCampaignCheck(Context context, boolean offersAvailable);

    void onOfferwallClosed(Context context);

    void requestFailed(String reason);
}
