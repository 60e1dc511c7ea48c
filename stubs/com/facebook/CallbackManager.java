// Stand-in for the Facebook SDK's callback manager: takes the login screen's result under
// LoginManager.REQUEST_CODE and calls the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {
    /**
     * Holds one callback, replaced by each setCallback, and handles only
     * LoginManager.REQUEST_CODE, whereas the SDK's callback manager keeps callbacks by request
     * code.
     */
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
            return false;
        }
        if (data != null && data.hasExtra(LoginManager.EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(LoginManager.EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(LoginManager.EXTRA_TOKEN)) {
            try {
                AccessToken token = new AccessToken(data.getStringExtra(LoginManager.EXTRA_TOKEN),
                        data.getLongExtra(LoginManager.EXTRA_EXPIRES, 0),
                        new JSONObject(data.getStringExtra(LoginManager.EXTRA_PROFILE)));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
            }
        } else {
            callback.onCancel();
        }
        return true;
    }
}
