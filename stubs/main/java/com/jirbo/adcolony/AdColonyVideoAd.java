// Stand-in for the AdColony SDK: a video of a zone that plays to the end at once.
package com.jirbo.adcolony;

import android.util.Log;

public class AdColonyVideoAd extends AdColonyAd {
    private final String mZone;
    private AdColonyAdListener mListener;

    public AdColonyVideoAd(String zoneId) {
        mZone = zoneId;
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    /** Posts started, then attempt finished (shown); an unknown zone only finishes, unshown. */
    public void show() {
        AdColonyAdListener l = mListener;
        boolean known = AdColony.hasZone(mZone);
        if (!known) {
            Log.w("AdColony", "zone not configured: " + mZone);
        }
        AdColony.post(() -> {
            if (known && l != null) {
                l.onAdColonyAdStarted(this);
            }
            mShown = known;
            if (l != null) {
                l.onAdColonyAdAttemptFinished(this);
            }
        });
    }
}
