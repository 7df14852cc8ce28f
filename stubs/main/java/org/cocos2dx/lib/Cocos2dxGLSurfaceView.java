// Stand-in for the Cocos2d-x GL view: a GLSurfaceView with no renderer thread, keeping the soft-keyboard
// flags that the engine's text input sets.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Cocos2dxRenderer mCocos2dxRenderer = new Cocos2dxRenderer();
    private boolean mKeyboardHandling = false;
    private boolean mNeedShowKeyboard = false;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public Cocos2dxRenderer getCocos2dxRenderer() {
        return mCocos2dxRenderer;
    }

    public boolean isKeyboardHandling() {
        return mKeyboardHandling;
    }

    public void setKeyboardHandling(boolean keyboardHandling) {
        mKeyboardHandling = keyboardHandling;
    }

    public boolean isNeedShowKeyboard() {
        return mNeedShowKeyboard;
    }

    public void setNeedShowKeyboard(boolean needShowKeyboard) {
        mNeedShowKeyboard = needShowKeyboard;
    }
}
