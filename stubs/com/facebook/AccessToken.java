// Stand-in for the Facebook SDK's access token (the sign-in service is not rebuilt here): the
// current one is kept in memory, with the profile that the login screen gave.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final long expires;
    private final JSONObject profile;

    public AccessToken(String token, long expires, JSONObject profile) {
        this.token = token;
        this.expires = expires;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    JSONObject getProfile() {
        return profile;
    }
}
