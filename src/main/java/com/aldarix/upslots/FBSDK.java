/*
 * Bridges Facebook login and profile lookup to Unity through one shared instance. init sets
 * default permissions and profile fields, creates the callback manager and registers the login
 * callback. login and autoLogin start the flow, and the hosting activity must forward
 * onActivityResult so that callback fires. Each outcome becomes a {"code","data"} JSON string,
 * which sendMessage wraps again as {"type","value"} and hands to SDKUtil under SDKType.FB.
 * setParam may replace the defaults between init and login.
 */
package com.aldarix.upslots;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBSDK {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static FBSDK instance;

    /**
     * Created in init; onActivityResult dereferences it, so init must run before any activity
     * result is forwarded.
     */
    private CallbackManager callbackManager;

    public static FBSDK getInstance() {
        if (instance == null) {
            instance = new FBSDK();
        }
        return instance;
    }

    /**
     * Read permissions requested at login; init sets the defaults and setParam may overwrite them.
     */
    private String[] loginPermissions;
    /**
     * Comma-separated Graph field list sent as the "fields" parameter of the profile request.
     */
    private String getUserInfoFields;

    private static final String TAG = "FBSDK*****";


    /**
     * Returns the static instance, which is this object when reached through getInstance().init().
     */
    public FBSDK init()
    {
        Log.d(TAG, "[initFB]");

        loginPermissions = new String[]{"public_profile",
                "email"};
        getUserInfoFields = "id,name,email,age_range,first_name,last_name,link,gender,locale,picture,timezone,updated_time,verified";

        callbackManager = CallbackManager.Factory.create();

        // Every login outcome, whether success, cancel or error, is reported to Unity as a
        // LOGIN_RESP message.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "[loginSuccess]");

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", FBErrorCode.Success.ordinal());
                            jsonObject.put("data", "");

                            sendMessage(FBSDKMessageType.LOGIN_RESP, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // On success Unity first receives LOGIN_RESP and later, asynchronously,
                        // GET_USER_INFO_RESP.
                        getUserInfo();
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "[loginCancel]");

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", FBErrorCode.Cancelled.ordinal());
                            jsonObject.put("data", "");

                            sendMessage(FBSDKMessageType.LOGIN_RESP, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "[loginError]" + exception.toString());

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", FBErrorCode.Other.ordinal());
                            // Only the error case carries text in "data", namely the exception's
                            // description; success and cancel send an empty string.
                            jsonObject.put("data", exception.toString());

                            sendMessage(FBSDKMessageType.LOGIN_RESP, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        return instance;
    }

    /**
     * For example {"login":["email"],"getUserInfo":"id,name"} replaces both settings, and an
     * absent key keeps the current value. A parse error is only printed, so anything assigned
     * before it stays in effect.
     */
    public void setParam(String paramJson)
    {
        try {
            JSONObject jo = new JSONObject(paramJson);

            if (jo.has("login"))
            {
                JSONArray array = jo.getJSONArray("login");
                // The array is replaced whole, so an empty "login" array leaves zero permissions.
                loginPermissions = new String[array.length()];

                for (int i = 0; i < array.length(); i++)
                    loginPermissions[i] = array.getString(i);
            }

            if (jo.has("getUserInfo"))
                getUserInfoFields = jo.getString("getUserInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isLoggedIn()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // No token means the user never logged in or has logged out; an expired token counts as
        // logged out.
        return accessToken != null && !accessToken.isExpired();
    }

    public void login()
    {
        Log.d(TAG, "[login]");

        // The result arrives later through the callback registered in init, once the activity
        // forwards onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(UnityPlayer.currentActivity, Arrays.asList(loginPermissions));
    }

    /**
     * A valid token skips the login screen and goes straight to the profile fetch; otherwise login
     * runs, and its success also fetches the profile.
     */
    public void autoLogin()
    {
        Log.d(TAG, "[autoLogin]");

        if (isLoggedIn())
        {
            getUserInfo();
        }
        else
        {
            login();
        }
    }

    /**
     * Sends an asynchronous Graph "me" request for the configured fields and reports the result as
     * GET_USER_INFO_RESP.
     */
    public void getUserInfo()
    {
        Log.d(TAG, "[getUserInfoWithAccessToken]");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d(TAG, "[getUserInfoWithAccessToken completed]");
                        try {
                            // A null object is treated as failure and the message is taken from
                            // the response's error.
                            if (object == null)
                            {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", FBErrorCode.Other.ordinal());
                                jsonObject.put("data", response.getError().getErrorMessage());

                                sendMessage(FBSDKMessageType.GET_USER_INFO_RESP, jsonObject.toString());
                            }
                            else
                            {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", FBErrorCode.Success.ordinal());
                                // The profile JSON is embedded as a string, so Unity has to parse
                                // "data" a second time.
                                jsonObject.put("data", object.toString());

                                sendMessage(FBSDKMessageType.GET_USER_INFO_RESP, jsonObject.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", getUserInfoFields);
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void logout()
    {
        Log.d(TAG, "[logout]");

        LoginManager.getInstance().logOut();
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        Log.d(TAG, "[onActivityResult]");

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Example: a cancelled login gives {"type":0,"value":"{\"code\":1,\"data\":\"\"}"}, both
     * numbers being enum ordinals.
     */
    void sendMessage(FBSDKMessageType type, String value)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type.ordinal());
            jsonObject.put("value", value);

            SDKUtil.getInstance().sendMessage(SDKType.FB, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
