/*
 * Connects a Unity game to Android notifications, AdMob rewarded video, and Adjust, Firebase and
 * Facebook event tracking, keeping its working state in static fields. Results for the game go
 * through sendMessage, which packs a message-type ordinal and a value into JSON and passes it to
 * SDKUtil for delivery to Unity. doInit must run before the Firebase and Facebook tracking calls,
 * because it creates the two loggers they use. InitRewardedVideoAd must run before any other
 * rewarded-video call, because it creates mRewardVideoAd and registers the listener. After that,
 * InitRewardedVideoAds starts loads, and CheckIsNeedLoadOtherVideo and OnLoadedDefault end them.
 */
package com.aldarix.upslots;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PocketSDK {

    private static String TAG = "pocketSDK";

    /**
     * Unity receives only the ordinal, so reordering or inserting constants changes the numbers
     * the game sees: ZHAN_WEI is 0, LOGIN_SUCCESS is 3, GIVE_ME_REWARD is 11 and COMMON_ACTION is
     * 12.
     */
    enum PocketSDKMessageType {
        ZHAN_WEI,
        SWITCH_LOGIN_SUCCESS,
        SWITCH_LOGIN_FAIL,
        LOGIN_SUCCESS,
        LOGIN_FAIL,
        INIT_SUCCESS,
        INIT_FAIL,
        BACK_TO_LOGIN,
        REFRESH_GAME_DATA,
        SHARE_SUCCESS_RSP,
        SHARE_FAIL_RSP,
        GIVE_ME_REWARD,
        COMMON_ACTION
    }

    private static PocketSDK instance;
    /**
     * Request code sent with the overlay-permission screen; the onActivityResult in this class
     * does nothing with it.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; there
     * is no locking around the null check.
     */
    public static PocketSDK getInstance() {
        if(instance == null) {
            instance = new PocketSDK();
        }
        return instance;
    }

    /**
     * getToken can give null before Firebase has issued a token, so only a non-empty token is
     * handed to Adjust as the push token. The raw value, including null, is still returned to the
     * caller.
     */
    public static String getFCMToken() {
        String str = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Firebase token: " + str);
        if(str != null && !str.isEmpty()) {
            AdjustSetPushToken(str, UnityPlayer.currentActivity);
        }
        return str;
    }

    /**
     * Cancels every notification this app has posted; the null check covers getSystemService
     * returning no manager.
     */
    public static void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Chooses the settings screen by API level. Android 8.0 and later take the package through
     * EXTRA_APP_PACKAGE. 5.0 to 7.1 read the app_package and app_uid extras. Older versions fall
     * back to the app details screen, addressed by a package: URI.
     */
    public static void openNotificationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, UnityPlayer.currentActivity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", UnityPlayer.currentActivity.getPackageName());
            intent.putExtra("app_uid", UnityPlayer.currentActivity.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Reads the user's per-app notification switch through the support-library compat wrapper,
     * which also gives an answer on older API levels.
     */
    public static boolean isNotificationsEnabled() {
        boolean bEnabled = NotificationManagerCompat.from(UnityPlayer.currentActivity).areNotificationsEnabled();
        Log.d(TAG, "isNotificationsEnabled = " + bEnabled);
        return bEnabled;
    }

    /**
     * Builds the inner JSON, and SDKUtil then wraps it again under SDKType.Pocket, so Unity gets
     * nested JSON. Example: GIVE_ME_REWARD with value 5 becomes {"type":11,"value":"5"}, which is
     * then sent as the string value of {"type":3,...}. If value is null, JSONObject.put removes
     * the key, so the value field is missing from the message. A LOGIN_SUCCESS message also clears
     * isLoginMode.
     */
    static void sendMessage(PocketSDKMessageType type, String value) {
        if (type == PocketSDKMessageType.LOGIN_SUCCESS) {
            isLoginMode = false;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type.ordinal());
            jsonObject.put("value", value);
            SDKUtil.getInstance().sendMessage(SDKType.Pocket, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PocketSDK() {
    }

    /**
     * Creates the Firebase and Facebook loggers from the current Unity activity. FirebaseTrack,
     * FirebasePayTrack, FacebookTrack and FacebookPayTrack use these fields directly, so calling
     * them before this runs throws NullPointerException.
     */
    public static boolean doInit() {
        Log.e(TAG,"doInit");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(UnityPlayer.currentActivity);
        facebookLogger = AppEventsLogger.newLogger(UnityPlayer.currentActivity);
        return true;
    }

    protected void initPocket(Activity activity) {
        doInit();
    }

    /**
     * Returns false so the key event is not consumed here and the host can handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public static boolean doLogin() {
        Log.e(TAG,"doLogin");
        return true;
    }

    public static boolean doAutoLogin() {
        Log.e(TAG,"doAutoLogin");
        return true;
    }

    public static boolean showCameraLive() {
        Log.e(TAG,"showCameraLive");
        return true;
    }

    public static boolean bindZone(boolean isFirst, String roleID, String roleName, String serverID, String level) {
        Log.e(TAG,"bindZone " + isFirst + " , " + roleID  + " , " + roleName  + " , " + serverID  + " , " + level);
        return true;
    }

    public static boolean track(String event) {
        Log.e(TAG,"track " + event);
        return true;
    }

    public static boolean doPay(String out_trade_no, String total_fee, String roleID, String roleName, String serverID, String level, String payExtra) {
        Log.e(TAG,"doPay");
        return true;
    }

    private boolean share() {
        return true;
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.e(TAG,"onSaveInstanceState");
    }

    public void onResume() {
        Log.e(TAG,"onResume");

    }

    public void onPause() {
        Log.e(TAG,"onPause");
    }

    public void onDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Opens the system screen where the user can allow this app to draw over other apps, addressed
     * by a package: URI; the result comes back under REQUEST_CODE.
     */
    public void requestAlertWindowPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
        UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_CODE);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    //------------------------------广告开始----------------------------------------------
    private static RewardedVideoAd mRewardVideoAd;
    private static RewardedVideoAdListener rewardListener = null;
    /**
     * Activity stored by InitRewardedVideoAd; the resume, pause and destroy forwards pass this
     * same activity to the ad.
     */
    private static Activity rewardActivity = null;

    /**
     * Starts a load or queues one. With no load in progress, it marks a load as running and loads
     * videoID. During a load, the same ID is requested again at once, while a different ID is
     * parked in nextRewardedVedioId until CheckIsNeedLoadOtherVideo runs. Example: while A is
     * loading, requests for B and then C leave only C queued.
     */
    public static boolean InitRewardedVideoAds(String videoID) {
        Log.e("unity", "1add "+videoID);
        if (onLoadingVideo) {
            if (curRewardedVedioId.equals(videoID)) {
                curRewardedVedioId = videoID;
                mRewardVideoAd.loadAd(videoID, new AdRequest.Builder().build());
            } else {
                // queued until the current load finishes
                nextRewardedVedioId = videoID;
            }
        } else {
            onLoadingVideo = true;
            curRewardedVedioId = videoID;
            mRewardVideoAd.loadAd(videoID, new AdRequest.Builder().build());
        }
        return true;
    }
    /**
     * Stores the activity, gets the AdMob rewarded instance and registers rva as its listener, so
     * load, open, close and reward events reach that activity. It then initializes MobileAds and
     * starts the first load through InitRewardedVideoAds.
     */
    public static void InitRewardedVideoAd(Activity act, final MyUnityPlayerActivity rva) {
        rewardActivity = act;
        mRewardVideoAd = MobileAds.getRewardedVideoAdInstance(rewardActivity);
        mRewardVideoAd.setRewardedVideoAdListener(rva);
        MobileAds.initialize(act, "YOUR_ADMOB_APP_ID");
        InitRewardedVideoAds("YOUR_REWARDED_AD_UNIT_ID");
    }

    /**
     * These three forward the activity lifecycle to the ad using the activity saved at setup;
     * before InitRewardedVideoAd has run, mRewardVideoAd is null and they throw.
     */
    public static void rewardedVideoOnResume(){
        mRewardVideoAd.resume(rewardActivity);
    }

    public static void rewardedVideoOnPause(){
        mRewardVideoAd.pause(rewardActivity);
    }

    public static void rewardedVideoOnDestroy(){
        mRewardVideoAd.destroy(rewardActivity);
    }

    /**
     * Empty strings mean no ID. onLoadingVideo is true from the start of a load until
     * CheckIsNeedLoadOtherVideo or OnLoadedDefault clears it.
     */
    private static String curRewardedVedioId = "";
    private static String nextRewardedVedioId = "";
    static boolean onLoadingVideo = false;
    /**
     * Ends the current load. With nothing queued, it tells Unity rewardLoadReceived plus the ID,
     * for example rewardLoadReceived,abc. Otherwise it starts loading the queued ID without
     * telling Unity. The queue is emptied after that call, because emptying it first would pass an
     * empty ID.
     */
    public static void CheckIsNeedLoadOtherVideo () {
        onLoadingVideo = false;
        if (nextRewardedVedioId.length() == 0) {
            sendMessage(PocketSDKMessageType.COMMON_ACTION, "rewardLoadReceived,"+curRewardedVedioId);
        } else {
            InitRewardedVideoAds(nextRewardedVedioId);
            nextRewardedVedioId = "";
        }
    }

    /**
     * Ends the current load and, if any ID has been set, loads that same ID again. Nothing is sent
     * to Unity, and a queued nextRewardedVedioId stays queued.
     */
    public static void OnLoadedDefault () {
        onLoadingVideo = false;
        if (curRewardedVedioId.length() != 0) {
            InitRewardedVideoAds(curRewardedVedioId);
        }
    }

    /**
     * The isLoaded check runs later on the UI thread, so the returned true does not tell the
     * caller whether an ad was shown; an ad that is not loaded is only logged.
     */
    public static boolean PlayRewardedVedio() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRewardVideoAd.isLoaded()) {
                    Log.e("unity", "loaded over");
                    mRewardVideoAd.show();
                } else {
                    Log.e("unity", "not loaded over");
                }
            }
        });
        return true;
    }

    /**
     * Uses only local state: true when no load is in progress and some ID has been set, for
     * example right after CheckIsNeedLoadOtherVideo for A. It does not ask mRewardVideoAd, unlike
     * PlayRewardedVedio.
     */
    public static boolean IsVideoLoaded() {
        return !onLoadingVideo && curRewardedVedioId.length() != 0;
    }

    /**
     * Starts true; sendMessage sets it to false when a LOGIN_SUCCESS message goes out.
     */
    static boolean isLoginMode = true;

    /**
     * Passes the reward payload to Unity unchanged as GIVE_ME_REWARD, ordinal 11.
     */
    public static void GiveUserReward(String strs) {
        sendMessage(PocketSDKMessageType.GIVE_ME_REWARD, strs);
    }

    /**
     * Reports rewardDidClose plus the ID, then requests the same ad unit again so another ad can
     * load for the next show.
     */
    public static void VideoClose () {
        sendMessage(PocketSDKMessageType.COMMON_ACTION, "rewardDidClose,"+curRewardedVedioId);
        InitRewardedVideoAds(curRewardedVedioId);
    }

    public static void VideoOpen () {
        sendMessage(PocketSDKMessageType.COMMON_ACTION, "rewardDidOpen,"+curRewardedVedioId);
    }

    public static boolean OpenAccountPanel() {
        return true;
    }

    public static boolean OpenCustomService() {
        return true;
    }

    //------------------------------广告结束----------------------------------------------
    //------------------------------adjust数据追踪开始----------------------------------------------
    static String adjustPayToken = "YOUR_ADJUST_EVENT_TOKEN";
    /**
     * Currency code shared by Adjust revenue and Firebase purchase events; FacebookPayTrack does
     * not read it.
     */
    static String adjustPayType = "USD";

    /**
     * Records one purchase with three services in order: Adjust with the order ID, then Firebase
     * and Facebook with the amount only.
     */
    public static void PayTrack(double money, String orderID) {
        AdjustPayTrack(money,orderID);
        FirebasePayTrack(money);
        FacebookPayTrack(money);
    }

    public static void AdjustTrack(String eventToken) {
        Log.d(TAG, "AdjustTrack " + eventToken);
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Revenue event under adjustPayToken in the adjustPayType currency; the order ID lets Adjust
     * discard a repeated report of the same order.
     */
    public static void AdjustPayTrack(double money, String orderID) {
        Log.d(TAG, "AdjustPayTrack " + money + " , " + orderID);
        AdjustEvent adjustEvent = new AdjustEvent(adjustPayToken);
        adjustEvent.setRevenue(money,adjustPayType);
        adjustEvent.setOrderId(orderID);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * This setter and SetAdjustPayType change only events sent afterwards; the currency set by
     * SetAdjustPayType also applies to FirebasePayTrack.
     */
    public static void SetAdjustPayToken(String eventToken) {
        Log.d(TAG, "SetAdjustPayToken " + eventToken);
        adjustPayToken = eventToken;
    }

    public static void SetAdjustPayType(String payType) {
        Log.d(TAG, "SetAdjustPayType " + payType);
        adjustPayType = payType;
    }

    /**
     * Asks Adjust to erase this device's data under GDPR and stop tracking it.
     */
    public static void AdjustForgetMe() {
        Adjust.gdprForgetMe(UnityPlayer.currentActivity);
    }

    public static void AdjustSetPushToken(String token, Context context) {
        Adjust.setPushToken(token, context);
    }
    //------------------------------adjust数据追踪结束----------------------------------------------
    //------------------------------firebase数据追踪开始----------------------------------------------
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The event string is used both as the Firebase event name and as its ITEM_NAME parameter;
     * Firebase accepts event names made of letters, digits and underscores.
     */
    public static void FirebaseTrack(String event) {
        Log.d(TAG, "FirebaseTrack  " + event);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, event);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Logs ECOMMERCE_PURCHASE with the amount as VALUE and adjustPayType as CURRENCY.
     */
    public static void FirebasePayTrack(double money) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CURRENCY, adjustPayType);
        params.putDouble(FirebaseAnalytics.Param.VALUE, money);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
    }
    //------------------------------firebase数据追踪结束----------------------------------------------
    //------------------------------facebook数据追踪开始----------------------------------------------
    private static AppEventsLogger facebookLogger;
    public static void FacebookTrack(String event) {
        Log.d(TAG, "FacebookTrack  " + event);
        facebookLogger.logEvent(event);
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal text, so 0.99 stays 0.99 rather than
     * its long binary expansion. The currency is the one for Locale.CHINA, CNY, whatever
     * adjustPayType is set to.
     */
    public static void FacebookPayTrack(double money) {
        BigDecimal b = BigDecimal.valueOf(money);
        Currency currency = Currency.getInstance(Locale.CHINA);
        facebookLogger.logPurchase(b,currency);
    }
    //------------------------------facebook数据追踪结束----------------------------------------------
}
