// Stand-in for the Cocos2d-x renderer: it logs the keyboard events that the engine would lay out for.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxRenderer {
    private static final String TAG = "Cocos2dxRenderer";

    public void handleKeyboardShow(int height) {
        Log.i(TAG, "handleKeyboardShow " + height);
    }

    public void handleKeyboardHide() {
        Log.i(TAG, "handleKeyboardHide");
    }
}
