// Stand-in for the Facebook callback manager: routes login activity results to LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginCallbackManager();
        }
    }
}

/** LoginManager hands its result handler in through accept(), so no extra public API is needed. */
class LoginCallbackManager implements CallbackManager, Consumer<BiConsumer<Integer, Intent>> {
    private BiConsumer<Integer, Intent> loginHandler;

    @Override
    public void accept(BiConsumer<Integer, Intent> handler) {
        loginHandler = handler;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginHandler == null) {
            return false;
        }
        loginHandler.accept(resultCode, data);
        return true;
    }
}
