// Stand-in for the Pokkt SDK: the reward of a watched video.
package com.app.pokktsdk.model;

public class VideoResponse {
    private final String mCoins;
    private final String mTransactionId;

    public VideoResponse(String coins, String transactionId) {
        mCoins = coins;
        mTransactionId = transactionId;
    }

    /** "1" when the video grants coins, else "0". */
    public String getCoinStatus() {
        return Float.parseFloat(mCoins) > 0 ? "1" : "0";
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getCoins() {
        return mCoins;
    }
}
