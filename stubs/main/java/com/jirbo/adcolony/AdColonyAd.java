// Stand-in for the AdColony SDK: an ad that knows whether it was shown.
package com.jirbo.adcolony;

public class AdColonyAd {
    boolean mShown;

    public boolean shown() {
        return mShown;
    }
}
