// Stand-in for the Vungle SDK: ad play options.
package com.vungle.publisher;

public class AdConfig {
    private boolean mSoundEnabled;
    private boolean mIncentivized;

    public void setSoundEnabled(boolean enabled) {
        mSoundEnabled = enabled;
    }

    public void setIncentivized(boolean incentivized) {
        mIncentivized = incentivized;
    }
}
