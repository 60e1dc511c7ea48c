/*
 * Unity activity that hosts the native SDK helpers. onCreate turns a launch URI into deep-link
 * JSON for SDKUtil, keeps the asset manager, then starts PocketSDK, its rewarded video and FBSDK,
 * in that order. Lifecycle, key, permission and activity-result events go to the superclass first
 * and then to the helpers. The activity is also the listener for both rewarded-video callback
 * interfaces, and matching events from either one reach the same PocketSDK call. The asset helpers
 * read or probe packaged assets by path.
 */
package com.aldarix.upslots;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUnityPlayerActivity extends UnityPlayerActivity implements RewardedVideoAdListener, MediationRewardedVideoAdListener {

    /**
     * Set in onCreate; both asset helpers dereference it, so they only work after onCreate.
     */
    protected AssetManager assetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null unless the activity was started with a data URI, such as a deep link.
        Uri uri = getIntent().getData();

        if (uri != null)
        {
            Log.d("DeepLink", uri.toString());

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("scheme", uri.getScheme());
                jsonObject.put("host", uri.getHost());
                jsonObject.put("path", uri.getPath());
                jsonObject.put("query", uri.getQuery());

                JSONObject param = new JSONObject();
                for (String key : uri.getQueryParameterNames())
                {
                    param.put(key, uri.getQueryParameter(key));
                }
                jsonObject.put("param", param);

                SDKUtil.getInstance().setDeepLink(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Assigned before the SDKs start, so asset reads made during their setup find it set.
        assetManager  = getAssets();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Init Pocket
        getPocketSDK().initPocket(this);

        // The activity is passed as the listener, so the rewarded-video callbacks below receive
        // the ad events.
        getPocketSDK().InitRewardedVideoAd(this, this);

        // Runs last in onCreate; it must precede any forwarded activity result because FBSDK
        // creates its callback manager here.
        FBSDK.getInstance().init();
    }

    public SDKUtil getSDKUtil() {
        return SDKUtil.getInstance();
    }

    public GoogleSDK getGoogleSDK() {
        return GoogleSDK.getInstance();
    }

    public PocketSDK getPocketSDK() {
        return PocketSDK.getInstance();
    }

    public FBSDK getFBSDK() { return FBSDK.getInstance(); }

    /**
     * All three helpers receive every result, in this order, after the superclass has handled it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSDKUtil().onActivityResult(requestCode, resultCode, data);
        getPocketSDK().onActivityResult(requestCode, resultCode, data);
        getFBSDK().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Returns null on any read error,
     * so callers must check for null.
     */
    private byte[] StreamingToBytes(InputStream stream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];

        try {
            while (true) {
                int len = stream.read(buf);
                if (len == -1) {
                    break;
                }
                bos.write(buf, 0, len);
            }
            bos.close();
            stream.close();
        } catch (IOException e) {
            Log.e("unity", "StreamingToBytes错误:" + e.getMessage());
            return null;
        }

        return bos.toByteArray();
    }

    /**
     * Returns null if the asset cannot be opened; otherwise returns whatever StreamingToBytes
     * returns, which may also be null.
     */
    public byte[] readStreamingAssets(String name) {
        InputStream input;
        try {
            input = assetManager.open(name);
        } catch (IOException e) {
            Log.e("unity", "readStreamingAssets错误:" + e.getMessage());
            return null;
        }

        return StreamingToBytes(input);
    }

    /**
     * Lists the parent folder and looks for an exact name match. Example: "data/a.bin" lists
     * "data" and searches for "a.bin"; a bare "a.bin" has no parent, so the asset root "" is
     * listed. An I/O error yields false.
     */
    public boolean isExistStreamingAsset(String path){
        boolean state = false;
        try {
            File f = new File(path);
            String pp = f.getParent();
            if (pp == null){
                pp = "";
            }
            String fn = f.getName();
            String[] fs = assetManager.list(pp);
            for (int i=0; i<fs.length; i++){
                if (fs[i].equals(fn)){
                    state = true;
                    break;
                }
            }
        } catch (IOException e){
            return state;
        }
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getPocketSDK().onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPocketSDK().onResume();

        getPocketSDK().rewardedVideoOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPocketSDK().onPause();

        getPocketSDK().rewardedVideoOnPause();
    }

    /**
     * Forwards the event, then always reports it as unhandled by returning false, whatever the
     * superclass returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        getPocketSDK().onKeyDown(keyCode, event);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getPocketSDK().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPocketSDK().onDestroy();

        getPocketSDK().rewardedVideoOnDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        getPocketSDK().onWindowFocusChanged(hasFocus);
    }

    /**
     * Like onKeyDown, this always returns false after forwarding.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        getPocketSDK().onKeyUp(keyCode, event);
        return false;
    }

    public void requestAlertWindowPermission() {
        getPocketSDK().requestAlertWindowPermission();
    }

    // pocket video
    //Invoked when the user is to be rewarded. 激励广告回调
    @Override
    public void onRewarded(RewardItem rewardItem)
    {
        // 激励广告回调
        getPocketSDK().GiveUserReward(rewardItem.getType() + "," + rewardItem.getAmount());
    }

    /**
     * Leaving the app needs no action.
     */
    @Override
    public void onRewardedVideoAdLeftApplication()
    {
    }

    /**
     * Both listener interfaces map close to VideoClose, so PocketSDK sees the same call whichever
     * one fires.
     */
    @Override
    public void onRewardedVideoAdClosed()
    {
        getPocketSDK().VideoClose();
    }

    /**
     * A load failure of either interface leads to OnLoadedDefault; the error code is ignored.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i)
    {
        getPocketSDK().OnLoadedDefault();
    }

    /**
     * A successful load from either interface leads to CheckIsNeedLoadOtherVideo.
     */
    @Override
    public void onRewardedVideoAdLoaded()
    {
        getPocketSDK().CheckIsNeedLoadOtherVideo();
    }

    @Override
    public void onRewardedVideoAdOpened()
    {
        getPocketSDK().VideoOpen();
    }

    @Override
    public void onRewardedVideoStarted()
    {
    }

    /**
     * Mediation initialisation results are ignored.
     */
    @Override
    public void onInitializationSucceeded(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter)
    {

    }

    @Override
    public void onInitializationFailed(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter, int i)
    {

    }

    @Override
    public void onAdLoaded(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter)
    {
        getPocketSDK().CheckIsNeedLoadOtherVideo();
    }

    @Override
    public void onAdOpened(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter)
    {
        getPocketSDK().VideoOpen();
    }

    @Override
    public void onVideoStarted(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter)
    {

    }

    @Override
    public void onAdClosed(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter)
    {
        getPocketSDK().VideoClose();
    }

    /**
     * The reward is sent as "type,amount", for example "coins,10", matching the other onRewarded
     * overload.
     */
    @Override
    public void onRewarded(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter, RewardItem rewardItem)
    {
        // 激励广告回调
        getPocketSDK().GiveUserReward(rewardItem.getType() + "," + rewardItem.getAmount());
    }

    @Override
    public void onAdClicked(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter)
    {

    }

    @Override
    public void onAdFailedToLoad(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter, int i)
    {
        getPocketSDK().OnLoadedDefault();
    }

    @Override
    public void onAdLeftApplication(MediationRewardedVideoAdAdapter mediationRewardedVideoAdAdapter)
    {

    }

}
