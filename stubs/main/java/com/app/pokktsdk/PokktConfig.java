// Stand-in for the Pokkt SDK: the app's settings for the SDK.
package com.app.pokktsdk;

import com.app.pokktsdk.enums.PokktIntegrationType;

public class PokktConfig {
    private String mSecurityKey;
    private String mApplicationId;
    private PokktIntegrationType mIntegrationType;
    private boolean mCloseOnSuccess;
    private String mOfferWallAssetValue;
    boolean mAutoCacheVideo;

    public void setSecurityKey(String key) {
        mSecurityKey = key;
    }

    public void setApplicationId(String id) {
        mApplicationId = id;
    }

    public void setIntegrationType(PokktIntegrationType type) {
        mIntegrationType = type;
    }

    public void setAutoCacheVideo(boolean autoCache) {
        mAutoCacheVideo = autoCache;
    }

    public void setCloseOnSuccessFlag(boolean close) {
        mCloseOnSuccess = close;
    }

    public void setOfferWallAssetValue(String value) {
        mOfferWallAssetValue = value;
    }
}
