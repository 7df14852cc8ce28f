// Stand-in for the Tapjoy SDK: a placement whose content is ready once requested while connected.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {
    private final String mName;
    private final TJPlacementListener mListener;
    private boolean mAvailable;
    private boolean mReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public String getName() {
        return mName;
    }

    public boolean isContentAvailable() {
        return mAvailable;
    }

    public boolean isContentReady() {
        return mReady;
    }

    public void requestContent() {
        boolean connected = Tapjoy.isConnected();
        Tapjoy.post(() -> {
            if (!connected) {
                mListener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
                return;
            }
            mAvailable = true;
            mListener.onRequestSuccess(this);
            mReady = true;
            mListener.onContentReady(this);
        });
    }

    /** Plays the content to the end; video callbacks go to the video listener if one is set. */
    public void showContent() {
        if (!mReady) {
            Log.w("TJPlacement", "no content ready for " + mName);
            return;
        }
        mAvailable = false;
        mReady = false;
        TJVideoListener video = Tapjoy.sVideoListener;
        Tapjoy.post(() -> {
            mListener.onContentShow(this);
            if (video != null) {
                video.onVideoStart();
                video.onVideoComplete();
            }
            mListener.onContentDismiss(this);
        });
    }
}
