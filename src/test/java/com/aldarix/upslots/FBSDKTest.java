/*
 * Checks FBSDK, the Facebook login bridge, against the LoginManager that the build provides.
 * login() opens a screen for result, and the test answers that screen through Robolectric's
 * shadow. Outcomes are read from the JSON messages Unity got of type LOGIN (0) or USER_INFO (1);
 * each holds a code, compared with FBErrorCode ordinals, and a data string. fb() waits for the
 * count-th such message, so the counts grow within a test as later answers arrive.
 */
package com.aldarix.upslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class FBSDKTest extends UnityTestBase {
    private static final int LOGIN = 0, USER_INFO = 1;

    private Intent loginScreen() {
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
        return screen;
    }

    /**
     * A successful login answer holds a token that expires an hour from now (3600000 ms) and a
     * profile JSON with more fields than a caller may ask for.
     */
    private static Intent signedIn() {
        return new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "token-1")
                .putExtra(LoginManager.EXTRA_EXPIRES, System.currentTimeMillis() + 3600000)
                .putExtra(LoginManager.EXTRA_PROFILE, "{\"id\":\"42\",\"name\":\"Ann\",\"email\":\"ann@mail.test\"}");
    }

    private static JSONObject fb(int type, int count) throws Exception {
        return new JSONObject(awaitUnity(SDKType.FB, type, count));
    }

    @Test
    public void loginAnsweredOkSendsTheAskedProfileFields() throws Exception {
        FBSDK fb = start().getFBSDK();
        // Only id and name are asked for, so the email in the returned profile must be dropped.
        fb.setParam("{\"getUserInfo\":\"id,name\"}");
        fb.login();
        shadowOf(activity).receiveResult(loginScreen(), Activity.RESULT_OK, signedIn());
        assertEquals(FBErrorCode.Success.ordinal(), fb(LOGIN, 1).getInt("code"));
        JSONObject info = fb(USER_INFO, 1);
        assertEquals(FBErrorCode.Success.ordinal(), info.getInt("code"));
        JSONObject profile = new JSONObject(info.getString("data"));
        assertEquals("Ann", profile.getString("name"));
        assertFalse(profile.has("email"));
        assertTrue(fb.isLoggedIn());
    }

    @Test
    public void loginCancelledOrFailedIsReported() throws Exception {
        FBSDK fb = start().getFBSDK();
        fb.login();
        Intent screen = loginScreen();
        // The same screen is answered twice. A cancel without data counts as Cancelled, and a
        // cancel carrying an error extra counts as Other, with the error text in data.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals(FBErrorCode.Cancelled.ordinal(), fb(LOGIN, 1).getInt("code"));
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "network down"));
        JSONObject error = fb(LOGIN, 2);
        assertEquals(FBErrorCode.Other.ordinal(), error.getInt("code"));
        assertTrue(error.getString("data").contains("network down"));
        assertFalse(fb.isLoggedIn());
    }

    @Test
    public void userInfoWithoutTokenSendsTheError() throws Exception {
        start().getFBSDK().getUserInfo();
        JSONObject info = fb(USER_INFO, 1);
        assertEquals(FBErrorCode.Other.ordinal(), info.getInt("code"));
        // Without a logged-in token the user-info call still answers, with code Other and a
        // non-empty error text.
        assertFalse(info.getString("data").isEmpty());
    }

    @Test
    public void autoLoginUsesALiveTokenElseOpensLogin() throws Exception {
        FBSDK fb = start().getFBSDK();
        fb.autoLogin();
        shadowOf(activity).receiveResult(loginScreen(), Activity.RESULT_OK, signedIn());
        fb(USER_INFO, 1);
        // With the live token from the first login, autoLogin opens no screen and answers with
        // user info directly, so only one LOGIN message exists.
        fb.autoLogin();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(FBErrorCode.Success.ordinal(), fb(USER_INFO, 2).getInt("code"));
        assertEquals(1, unityGot(SDKType.FB, LOGIN).size());
        fb.logout();
        assertFalse(fb.isLoggedIn());
    }

    @Test
    public void setParamChoosesPermissionsAndBadJsonKeepsThem() {
        FBSDK fb = start().getFBSDK();
        fb.setParam("{\"login\":[\"public_profile\",\"user_friends\"]}");
        // Unparsable JSON leaves the permissions from the earlier call in place.
        fb.setParam("{not json");
        fb.login();
        assertEquals(Arrays.asList("public_profile", "user_friends"),
                loginScreen().getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
    }
}
