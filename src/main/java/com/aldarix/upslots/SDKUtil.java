/*
 * Gives the Unity game Android helpers: clipboard access, a device identifier, photo capture or
 * picking followed by a square crop, APK install, deep-link storage and a spinning loading
 * overlay. It is also the path messages take to Unity: sendMessage(SDKType, String) wraps a string
 * with a channel ordinal and calls UnitySendMessage on the xmapp object's OnSDKCallback. The photo
 * flow is chained through onActivityResult. getPhoto stores the save path and opens the camera or
 * gallery; their result starts startPhotoZoom; the crop result reports the saved file as
 * GET_PHOTO_RESP. Request codes are the TakePhotoType ordinals, and photoSavePath is shared by all
 * three steps.
 */
package com.aldarix.upslots;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKUtil {
    public static ClipboardManager clipboard = null;
    private static SDKUtil instance;
    /**
     * Path the crop is written to; the camera first writes to this path plus .temp. getPhoto sets
     * it and the later steps read it, so a second getPhoto before the first flow ends changes
     * where the first one's output goes.
     */
    private static String photoSavePath = "";

    /**
     * Null until setDeepLink runs; getDeepLink returns whatever was stored last.
     */
    private String deepLinkData = null;

    /**
     * Never changed in this class, so getIMEI always takes the MAC-based branch.
     */
    private boolean isOnPocket = true;

    public static SDKUtil getInstance(){
        if(instance == null)
            instance = new SDKUtil();
        return instance;
    }

    /**
     * Returns the first item's text only when the primary clip is plain text; with no clip or
     * another type it returns an empty string.
     */
    public String getClipboard(){
        String str = "";
        clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            str = item.getText().toString();
        }
        return str;
    }

    /**
     * Replaces the primary clip with str under the label data.
     */
    public void setClipboard(String str){
        clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData textCd = ClipData.newPlainText("data", str);
        clipboard.setPrimaryClip(textCd);
    }

    //---------------------------IMEI详情-------------------------------

    public String getIMEI() {
        // Uses the first non-null of the sysfs MAC, the WifiManager MAC and the device model,
        // prefixed with Android-, for example Android-aa:bb:cc:dd:ee:ff or Android-Pixel 3.
        String imei = "";
        if( isOnPocket){
            imei = getMacAddress();
            if(imei == null){
                imei = getMacAddress2();
            }
            if(imei == null){
                imei = Build.MODEL;
            }
            imei = "Android" + '-' + imei;
            Log.i(TAG, "IMEI:" + imei);
        } else{
            // Joins the telephony device ID, or Android when it is null, with the MAC or model,
            // for example 123-aa:bb:cc:dd:ee:ff.
            TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
            if(imei==null) imei = "Android";
            String macaddress = getMacAddress();
            if(macaddress == null)macaddress = Build.MODEL;
            imei = imei + '-' + macaddress;
            Log.i(TAG, "IMEI:" + imei);
        }

        return imei;
    }

    /**
     * Runs cat on the wlan0 sysfs address file and returns the first output line trimmed. If cat
     * prints nothing, for example when the file is missing and only an error goes to stderr, the
     * loop ends with null. An IOException also leaves null.
     */
    public String getMacAddress() {
        String result =null;
        String str =   "";
        try {
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (;null!=str;) {
                str = input.readLine();
                if (str != null) {
                    result = str.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();

        }
        return result;

    }

    /**
     * Returns null when there is no WifiManager or no connection info. Newer Android versions
     * report a fixed placeholder address here rather than the hardware one.
     */
    public String getMacAddress2() {
        String macAddress = null;
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = (null == wifiManager ? null : wifiManager.getConnectionInfo());
        if (null != wifiInfo) {
            macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }

    //---------------------------------photo----------------------------------
    public void getPhoto(int t, String path){
        // t is a TakePhotoType ordinal and is also used as the request code, so onActivityResult
        // can tell the flows apart. A t outside 0 to 2 throws ArrayIndexOutOfBoundsException, and
        // Result (2) starts nothing.
        photoSavePath = path;
        TakePhotoType type = TakePhotoType.values()[t];
        Intent intent;
        if(type==TakePhotoType.Camera){
            // Any leftover temp file is deleted first, so when onActivityResult finds the file, it
            // comes from this capture; the crop later writes to the path without .temp.
            File temp = new File( photoSavePath + ".temp");
            if(temp.exists())
                temp.delete();
            intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(temp));
            UnityPlayer.currentActivity.startActivityForResult(intent, t);
        }
        else if(type==TakePhotoType.Photo){
            intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            UnityPlayer.currentActivity.startActivityForResult(intent, t);
        }
    }

    //---------------------------安装新apk-----------------------------
    public void installAPK(String apkFilePath){
        // Logs whether the file exists but continues either way.
        Log.i("安装apk", "apk文件: " + apkFilePath);
        File file = new File(apkFilePath);
        if(file.exists())
            Log.i("安装apk", "apk文件 存在!, 大小:" + file.length() + ", 文件目录: " + file.getPath());
        else{
            Log.i("安装apk", "apk文件不 存在!大小:" + file.length() + ", 文件目录: " + file.getPath());
        }
        // chmod 644 makes the file readable by other apps, including the package installer.
        String[] command = new String[]{"chmod", "644", file.getPath()};
        ProcessBuilder builder = new ProcessBuilder(command);
        try {
            builder.start();
            Log.i("安装apk", "process builder start success");
            // start() does not wait for chmod to finish, so the 500 ms pause gives it time before
            // the install screen opens; an exception from starting the process is only logged.
            Thread.sleep(500);
        } catch (Exception e) {
            Log.i("安装apk", "process builder start exception");
        }
        {
            Log.i("安装apk", "权限已获取,直接安装");
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);// android.intent.action.VIEW 常量值
            String type = "application/vnd.android.package-archive";
            intent.setDataAndType(Uri.fromFile(file), type);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }
    //------------------------------画面裁剪-------------------------------
    public void startPhotoZoom(Uri uri) {
        // Creates the parent folder of photoSavePath so the crop can write there. It asks for a
        // 1:1, 256x256 PNG saved to that path instead of being returned in the intent (return-data
        // false). The result comes back under the Result ordinal, 2.
        File file = new File(photoSavePath);
        File f = new File(file.getParent());
        if(!f.exists())
            f.mkdirs();
        Log.d(TAG, uri.toString());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        UnityPlayer.currentActivity.startActivityForResult(intent, TakePhotoType.Result.ordinal());
    }

    /**
     * resultCode is not checked. A cancelled camera leaves no temp file and a cancelled gallery
     * returns no data, so those flows stop here; the crop step reports only when the output file
     * exists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == TakePhotoType.Camera.ordinal()) {
            File picture = new File( photoSavePath + ".temp");
            if(picture.exists()) {
                startPhotoZoom(Uri.fromFile(picture));
            }
        } else if (requestCode == TakePhotoType.Photo.ordinal()) {
            if (data != null && data.getData() != null) {
                startPhotoZoom(data.getData());
            }
        } else if (requestCode == TakePhotoType.Result.ordinal()) {
            File result = new File(photoSavePath);
            if(result.exists()){
                sendMessage(UtilMessageType.GET_PHOTO_RESP, result.getAbsolutePath());
            }
        }
    }

    public void setDeepLink(String url){
        deepLinkData = url;
    }

    public String getDeepLink(){
        return deepLinkData;
    }

    /**
     * UnitySendMessage finds the receiver by these names, so they must match a game object and
     * method in the running Unity scene.
     */
    private static final String GAMEOBJECT_NAME = "xmapp";
    private static final String METHOD_NAME = "OnSDKCallback";
    private static final String TAG = "SDKUtil*****";

    /**
     * Util channel: GET_PHOTO_RESP gives {"type":0,"value":path}, which is then wrapped again with
     * SDKType.Util, ordinal 0.
     */
    private void sendMessage(UtilMessageType type, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type.ordinal());
            jsonObject.put("value", value);
            sendMessage(SDKType.Util, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Outer envelope for all channels, for example {"type":3,"value":"..."} for Pocket; if a
     * JSONException occurs, nothing is sent.
     */
    public void sendMessage(SDKType sdkType, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", sdkType.ordinal());
            jsonObject.put("value", value);
            Log.d(TAG, "[SendMessage]" + jsonObject.toString());
            UnityPlayer.UnitySendMessage(GAMEOBJECT_NAME, METHOD_NAME, jsonObject.toString()); // 发送消息
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on the first StartLoading and kept. StopLoading hides the view and cancels the
     * timer, but the view stays attached to the window.
     */
    private ImageView iv = null;
    private ObjectAnimator oa = null;
    private Timer loadingTimer = null;

    /**
     * The view is made once and reused. On later calls StopLoading runs first so the old timer is
     * cancelled, which leaves only one timer. The timer raises the spinner every 500 ms, on the UI
     * thread, so it stays above views added after it. One turn takes 3000 ms and repeats forever.
     */
    public void StartLoading () {
        Log.e("unity", "start loading img");
        // The first call creates the view and its animator and adds the view to the window
        // content, centred. Creating and attaching views requires the UI thread.
        if (iv == null) {
            iv = new ImageView(UnityPlayer.currentActivity);
            iv.setImageResource(R.drawable.loading);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.leftMargin = 40;
            param.gravity = Gravity.CENTER;
            iv.setLayoutParams(param);
            oa = ObjectAnimator.ofFloat(iv, "rotation", 0.0f, 360.0f);
            //旋转一周的时间
            oa.setDuration(3000);
            //匀速旋转
            oa.setInterpolator(new LinearInterpolator());
            //一直执行
            oa.setRepeatCount(ObjectAnimator.INFINITE);
            //重复方式
            oa.setRepeatMode(ObjectAnimator.RESTART);
            //开始执行
            oa.start();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity= Gravity.CENTER;
            UnityPlayer.currentActivity.getWindow().addContentView(iv, params);
            loadingTimer = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The catch stops one failed post from throwing out of run, which would
                        // end the Timer thread and every later raise.
                        UnityPlayer.currentActivity.runOnUiThread(iv::bringToFront);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            loadingTimer.schedule(task,0,500);
        } else {
            // A Timer cannot be scheduled again after cancel, so the reuse path creates a new one
            // after StopLoading, and restarts the same animator.
            StopLoading();
            iv.setVisibility(View.VISIBLE);
            oa.start();
            loadingTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        UnityPlayer.currentActivity.runOnUiThread(iv::bringToFront);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            loadingTimer.schedule(task,0,500);
        }
    }

    /**
     * Each step checks for null, so calling this before the first StartLoading does nothing. end()
     * moves the rotation to its final angle and stops the animator, and setting the timer field to
     * null marks that no timer is running.
     */
    public void StopLoading () {
        Log.e("unity", "stop loading img");
        if (oa != null) {
            if (oa.isRunning()) {
                oa.end();
            }
        }
        if (iv != null) {
            iv.setVisibility(View.GONE);
        }
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
    }
}
