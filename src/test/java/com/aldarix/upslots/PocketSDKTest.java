/*
 * Covers PocketSDK's static calls: the rewarded video, tracking through Adjust, Firebase and
 * Facebook, notifications, and the pocket platform's login calls. Ads and analytics are checked
 * through the lines that MobileAds, RewardedVideoAd, FirebaseAnalytics and AppEventsLogger write
 * to the log under their tags. Unity's side is checked through Pocket messages of two types:
 * COMMON_ACTION, holding an action and an ad unit id, and GIVE_ME_REWARD, holding the reward type
 * and amount. Starting the activity alone is expected to begin loading the default unit AD_UNIT.
 */
package com.aldarix.upslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PocketSDKTest extends UnityTestBase {
    private static final String AD_UNIT = "YOUR_REWARDED_AD_UNIT_ID";
    private static final int REWARD = PocketSDK.PocketSDKMessageType.GIVE_ME_REWARD.ordinal();
    private static final int ACTION = PocketSDK.PocketSDKMessageType.COMMON_ACTION.ordinal();

    /**
     * Counts the loadAd log lines for one unit, which is how these tests tell how many load
     * requests were made.
     */
    private static long loads(String unit) {
        return logs(RewardedVideoAd.TAG).stream().filter(("loadAd " + unit)::equals).count();
    }

    @Test
    public void rewardedVideoLoadsPlaysRewardsAndReloads() throws Exception {
        start();
        // Starting the activity alone begins loading the default unit, so the first action reports
        // it loaded.
        assertEquals("rewardLoadReceived," + AD_UNIT, awaitUnity(SDKType.Pocket, ACTION, 1));
        assertTrue(PocketSDK.IsVideoLoaded());
        // Sets the reward that the ad instance grants when played.
        MobileAds.getRewardedVideoAdInstance(activity).setReward("coins", 50);
        PocketSDK.PlayRewardedVedio();
        assertEquals("rewardDidOpen," + AD_UNIT, awaitUnity(SDKType.Pocket, ACTION, 2));
        // Playing gives the messages in this order: open, the reward as type,amount, and close.
        // After the close the video counts as not loaded and a new load starts, whose answer is
        // the fourth action.
        assertEquals("coins,50", awaitUnity(SDKType.Pocket, REWARD, 1));
        assertEquals("rewardDidClose," + AD_UNIT, awaitUnity(SDKType.Pocket, ACTION, 3));
        assertFalse(PocketSDK.IsVideoLoaded());
        assertEquals("rewardLoadReceived," + AD_UNIT, awaitUnity(SDKType.Pocket, ACTION, 4));
    }

    @Test
    public void secondIdIsParkedUntilTheLoadEnds() throws Exception {
        start();
        PocketSDK.InitRewardedVideoAds("unit-a");
        PocketSDK.InitRewardedVideoAds("unit-b");
        // unit-b, asked for while an earlier load is under way, gets no load request yet. It is
        // loaded once that load ends, so each unit is loaded exactly once and the second load
        // answer names unit-b.
        assertEquals(0, loads("unit-b"));
        assertEquals("rewardLoadReceived,unit-b", awaitUnity(SDKType.Pocket, ACTION, 2));
        assertEquals(1, loads("unit-a"));
        assertEquals(1, loads("unit-b"));
    }

    @Test
    public void failedLoadRetriesTheCurrentId() {
        start();
        // Each of the two failure callbacks retries the current unit, so with the start-up load
        // there are 1 + 2 = 3 loads of AD_UNIT.
        activity.onRewardedVideoAdFailedToLoad(3);
        activity.onAdFailedToLoad(null, 3);
        assertEquals(3, loads(AD_UNIT));
    }

    @Test
    public void trackingReachesAdjustFirebaseAndFacebook() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.INTERNET");
        String pushToken = PocketSDK.getFCMToken();
        // The FCM token is whatever FirebaseInstanceId holds, and it is later expected in Adjust's
        // log as the push token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), pushToken);
        // started as the game's Adjust plugin does, offline so that nothing leaves the machine
        Adjust.setOfflineMode(true);
        AdjustConfig config = new AdjustConfig(activity, "upslotstest1", AdjustConfig.ENVIRONMENT_SANDBOX);
        config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(config);
        Adjust.onResume();

        // The pay token and currency are set before PayTrack, which uses them for the Adjust
        // revenue event. Firebase logs the same EUR currency, while Facebook logs CNY.
        PocketSDK.SetAdjustPayToken("paytok");
        PocketSDK.SetAdjustPayType("EUR");
        PocketSDK.PayTrack(4.99, "order-7");
        PocketSDK.FirebaseTrack("spin");
        PocketSDK.FacebookTrack("spin");
        assertEquals(Arrays.asList("ecommerce_purchase currency=EUR value=4.99", "spin item_name=spin"),
                logs(FirebaseAnalytics.TAG));
        assertEquals(Arrays.asList("purchase 4.99 CNY", "event spin"), logs(AppEventsLogger.TAG));
        // Adjust's event line appears only later, so the test waits for it; there the amount 4.99
        // is shown with five decimals.
        await(() -> logs("Adjust").stream().anyMatch(m -> m.contains("event(4.99000 EUR, 'paytok')")));
        assertTrue(logs("Adjust").contains("Added order ID 'order-7'"));
        assertTrue(logs("Adjust").stream().anyMatch(m -> m.matches("(?s).*push_token +" + pushToken + ".*")));
        Adjust.onPause();
    }

    @Test
    public void notificationsFollowTheDevice() {
        start();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The check follows NotificationManager's enabled flag, read again on each call.
        assertTrue(PocketSDK.isNotificationsEnabled());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(PocketSDK.isNotificationsEnabled());

        notifications.notify(1, new Notification.Builder(activity, "news").setSmallIcon(R.drawable.loading).build());
        PocketSDK.clearAllNotifications();
        assertEquals(0, shadowOf(notifications).size());

        PocketSDK.openNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen is opened for this app's package through the EXTRA_APP_PACKAGE
        // extra.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.aldarix.upslots", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void pocketPlatformCallsLogAndAnswer() {
        start();
        assertTrue(PocketSDK.doLogin());
        assertTrue(PocketSDK.bindZone(true, "r1", "Ann", "s1", "7"));
        // The back key gives false, so the activity does not consume it.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Both calls are expected to log their arguments under the pocketSDK tag, joined by " , ".
        assertTrue(logs("pocketSDK").containsAll(Arrays.asList("doLogin", "bindZone true , r1 , Ann , s1 , 7")));
    }
}
