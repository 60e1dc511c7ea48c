// Stand-in for the Facebook SDK's Graph "me" request: answers on the main thread with the asked
// fields of the token's profile, or with an error when there is no live token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Makes no network call and returns nothing, whereas the SDK's executeAsync returns a
     * GraphRequestAsyncTask; listed fields are copied from the stored profile, skipping absent
     * ones, and a request without "fields" gives an empty object.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken.isExpired()) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(
                            accessToken == null ? "no access token" : "the access token has expired")));
                    return;
                }
                JSONObject object = new JSONObject();
                String fields = parameters.getString("fields", "");
                try {
                    for (String field : fields.split(",")) {
                        String name = field.trim();
                        Object value = accessToken.getProfile().opt(name);
                        if (value != null) {
                            object.put(name, value);
                        }
                    }
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
                    return;
                }
                callback.onCompleted(object, new GraphResponse(null));
            }
        });
    }
}
