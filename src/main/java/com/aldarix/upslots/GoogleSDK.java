/*
 * Connects a Unity game to Google Play Billing through one shared singleton, and reports every
 * outcome back as a JSON message that holds a type ordinal and a serialized GoogleResult. init
 * parses a JSON map from SKU to price, builds one static BillingClient and connects; once the
 * client is ready it queries SKU details and owned purchases. An in-app purchase first posts to
 * the notify server to create an order, puts the returned order id in a Base64 developer payload,
 * then launches the billing flow. Completed in-app purchases are posted to the server for
 * verification and are consumed only when the server answers code 0. The client, its builder and
 * the listeners are static shared state; init must run before purchaseInApp, because createOrder
 * reads the SKU map init fills.
 */
package com.aldarix.upslots;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSDK {
    /**
     * Code 0 means the response body was read and result holds it; -1 means an exception was
     * thrown and result holds its message. It is called on the worker thread started by
     * sendHttpsRequest, not on the caller's thread.
     */
    interface HttpCallBack{
        void execute(int code,String result);
    }

    /**
     * Created eagerly; the static nested listener classes reach the instance through this field
     * because they have no enclosing reference.
     */
    private static final GoogleSDK M_GOOGLE_SDK = new GoogleSDK();

    private GoogleSDK(){
    }

    public static GoogleSDK getInstance(){
        return M_GOOGLE_SDK;
    }

    /**
     * The type is sent as its ordinal, so reordering GoogleSDKMessageType changes the numbers
     * receivers see. Example: PurchaseFinished with value V gives {"type":2,"value":V}, where V is
     * itself a JSON string of a GoogleResult, nested as a string and not as an object.
     */
    void sendMessage(GoogleSDKMessageType type,String value){
        try {
            JSONObject json = new JSONObject();
            json.put("type",type.ordinal());
            json.put("value",value);
            SDKUtil.getInstance().sendMessage(SDKType.Google,json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private static final String TAG = "GoogleSDK*****";
    /**
     * When true, owned or newly updated in-app purchases go to NotifyPay for server verification
     * and are consumed on success; when false, neither queryPurchases nor onPurchasesUpdated
     * forwards them anywhere.
     */
    private boolean isAutoConsumeAsync = true;
    private String accountId = "testAccount";
    private String notifyUrl = "";
    /**
     * init fills this from the keys of skusJO. Its order defines the positions used by
     * getPositionBySku and getInAppSkuByPosition.
     */
    private String[] inAppSKUS = new String[0];
    private String[] subsSKUS = new String[0];
    /**
     * Only createOrder assigns this, right before purchase runs, so an in-app flow carries the
     * payload of the order just created.
     */
    private String developerPayload="";
    /**
     * Each key is a SKU id that maps to an object with a numeric "money" field. For a SKU that is
     * not a key, getAsJsonObject returns null and the chained get throws.
     */
    private JsonObject skusJO = null;

    /**
     * Static, so it outlives a single init call. It is built only when Play services are
     * available, and endConnection sets it back to null.
     */
    private static BillingClient mBillingClient;
    /**
     * Kept so that later init calls and cleanListener can change the purchase listener on it.
     */
    private static BillingClient.Builder builder;
    /**
     * init creates these listeners and cleanListener clears them. Each callback checks for null
     * first, so events that arrive after clearing are dropped.
     */
    private static OnStartSetupFinishedListener mOnStartSetupFinishedListener;
    private static OnPurchaseFinishedListener mOnPurchaseFinishedListener;
    private static OnQueryFinishedListener mOnQueryFinishedListener;
    private static OnConsumeFinishedListener mOnConsumeFinishedListener;

    /**
     * 购买谷歌商品接口
     */
    public static class OnPurchaseFinishedListener {
        /**
         * 购买成功回调
         *
         * @param purchase 商品信息
         */
        public void onSuccess(Purchase purchase) {
            // Gson serializes the whole Purchase by reflection, and that string becomes the data
            // of a code 0 result, so the purchase is JSON nested inside two more JSON strings.
            String value = new Gson().toJson(purchase);
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.PurchaseFinished
                    ,new Gson().toJson(new GoogleResult(0,value)));
        }

        /**
         * 购买失败回调
         *
         * @param responseCode 错误码
         */
        public void onFail(int responseCode) {
            // Sends only the billing response code with empty data; onError uses the same message
            // type, so a receiver tells the two apart only by the code value.
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.PurchaseFinished
                    ,new Gson().toJson(new GoogleResult(responseCode)));
        }

        /**
         * 发生错误回调
         */
        public void onError(int errorCode) {
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.PurchaseFinished
                    ,new Gson().toJson(new GoogleResult(errorCode)));
        }
    }

    /**
     * 谷歌初始化接口
     */
    private static class OnStartSetupFinishedListener {

        /**
         * 初始化成功
         */
        public  void onSuccess() {
            // A default GoogleResult serializes as code 0 with empty data.
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.StartSetupFinished
                    ,new Gson().toJson(new GoogleResult()));
        }

        /**
         * 初始化失败
         *
         * @param responseCode 错误码
         */
        public void onFail(int responseCode) {
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.StartSetupFinished
                    ,new Gson().toJson(new GoogleResult(responseCode)));
        }

        /**
         * 发生错误
         */
        public void onError() {
            // Reported when the billing service disconnects; nothing here reconnects, and the next
            // connection() call starts a new attempt.
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.StartSetupFinished
                ,new Gson().toJson(new GoogleResult(-1)));
        }
    }

    /**
     * 消耗商品接口
     */
    public static class OnConsumeFinishedListener {

        /**
         * 消耗成功回调
         *
         * @param outToken 消耗后的商品Token
         */
        public void onSuccess(String outToken) {
            // On success the data carries the token returned by the consume call.
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.ConsumeFinished
                ,new Gson().toJson(new GoogleResult(0,outToken)));
        }

        /**
         * 消耗失败回调
         *
         * @param responseCode 错误码
         */
        public void onFail(int responseCode) {
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.ConsumeFinished
                    ,new Gson().toJson(new GoogleResult(responseCode)));
        }

        /**
         * 发生错误回调
         */
        public void onError() {
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.ConsumeFinished
                    ,new Gson().toJson(new GoogleResult(-1)));
        }
    }

    /**
     * 查询商品接口
     */
    public static class OnQueryFinishedListener {

        /**
         * 查询成功回调
         *
         * @param skuType    商品类型
         * @param skuDetails 商品信息
         */
        public void onSuccess(String skuType, List<SkuDetails> skuDetails) {
            String value = new Gson().toJson(skuDetails);
            // The list of SkuDetails is serialized to a JSON array string and sent as data with
            // code 0.
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.QueryFinished
                    ,new Gson().toJson(new GoogleResult(0,value)));
        }

        /**
         * 查询失败回调
         *
         * @param skuType      商品类型
         * @param responseCode 错误码
         */
        public void onFail(String skuType, int responseCode) {
            // A failed query puts the SKU type in data; onError below sends -1 and leaves data
            // empty.
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.QueryFinished
                    ,new Gson().toJson(new GoogleResult(responseCode,skuType)));
        }

        /**
         * 发生错误回调
         *
         * @param skuType 商品类型
         */
        public void onError(String skuType) {
            M_GOOGLE_SDK.sendMessage(GoogleSDKMessageType.QueryFinished
                ,new Gson().toJson(new GoogleResult(-1)));
        }
    }

    /**
     * 初始化GoogleSDK
     *
     */
    public void init(String accountId,String notifyUrl, String skusJson) {
        Log.i(TAG,"初始化GoogleSDK");
        // Clears the previous listeners and the builder's listener before fresh instances are
        // created just below.
        cleanListener();

        mOnStartSetupFinishedListener = new OnStartSetupFinishedListener();
        mOnPurchaseFinishedListener = new OnPurchaseFinishedListener();
        mOnQueryFinishedListener = new OnQueryFinishedListener();
        mOnConsumeFinishedListener = new OnConsumeFinishedListener();

        this.accountId = accountId;
        this.notifyUrl = notifyUrl;

        //1.获取Sku信息
        Log.i(TAG,skusJson);
        // Gson returns null for an empty or null input, and the keySet call on the next line then
        // throws.
        this.skusJO = new Gson().fromJson(skusJson,JsonObject.class);
        // Because the current array is zero length, toArray allocates a new one sized to the key
        // count. Gson's JsonObject keeps insertion order, so
        // {"a1":{"money":0.99},"b2":{"money":4.99}} gives ["a1","b2"].
        inAppSKUS = skusJO.keySet().toArray(inAppSKUS);

        //2.获取 BillingClient
        if(mBillingClient == null){
            // Double-checked creation under the singleton's lock. If Play services are unavailable
            // the client stays null, and later calls report errors or find no connection.
            synchronized (M_GOOGLE_SDK){
                if(mBillingClient == null){
                    if (isGooglePlayServicesAvailable(UnityPlayer.currentActivity)){
                        builder = BillingClient.newBuilder(UnityPlayer.currentActivity);
                        mBillingClient =  builder.setListener(M_GOOGLE_SDK.new MyPurchasesUpdatedListener()).build();
                    }
                }else{
                    // When the client already exists, only a new purchase listener is set on the
                    // stored builder.
                    builder.setListener(M_GOOGLE_SDK.new MyPurchasesUpdatedListener());
                }
            }
        }else{
            builder.setListener(M_GOOGLE_SDK.new MyPurchasesUpdatedListener());
        }

        synchronized (M_GOOGLE_SDK){
            // connection() returns true only when the client is already ready. On a first run it
            // starts connecting and returns false, and the four queries then run from
            // onBillingSetupFinished instead, so either way they run once the client is connected.
            if(M_GOOGLE_SDK.connection()){
                queryInventoryInApp();
                queryInventorySubs();
                queryPurchasesInApp();
                queryPurchasesSubs();
            }
        }
    }

    ///////////////////////////////////////////总接口////////////////////////////////
    /**
     * 连接BillingClient
     *
     */
    public boolean connection(){
        // Returns false when the client is null or not yet ready, even though a connection attempt
        // has just started; callers such as purchase then report failure and must retry. Each call
        // made while the client is not ready starts another attempt with a new state listener.
        boolean flag=false;
        if(mBillingClient!=null){
            if(!mBillingClient.isReady()){
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        // On OK the four queries run first, and StartSetupFinished success is sent
                        // after them.
                        if(responseCode== BillingClient.BillingResponse.OK){
                            queryInventoryInApp();
                            queryInventorySubs();
                            queryPurchasesInApp();
                            queryPurchasesSubs();
                            if(mOnStartSetupFinishedListener!=null){
                                mOnStartSetupFinishedListener.onSuccess();
                            }
                        }else{
                            if(mOnStartSetupFinishedListener!=null){
                                mOnStartSetupFinishedListener.onFail(responseCode);
                            }
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        if(mOnStartSetupFinishedListener!=null){
                            mOnStartSetupFinishedListener.onError();
                        }
                    }
                });
            }else{
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 查询商品信息
     *
     */
    public void queryInventoryInApp() {
        Log.i(TAG,"查询内购商品信息");
        queryInventory(SkuType.INAPP);
    }

    /**
     * 查询订阅商品信息
     *
     */
    public void queryInventorySubs() {
        Log.i(TAG,"查询订阅商品信息");
        queryInventory(SkuType.SUBS);
    }

    /**
     * 查询商品信息
     *
     * @param skuType 商品类型
     */
    private void queryInventory(final @SkuType String skuType) {
        // The request is built here but runs synchronously through executeServiceRequest only when
        // the client is ready. Otherwise it is dropped with no callback while the connection
        // starts.
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null) {
                    if (mOnQueryFinishedListener != null) {
                        mOnQueryFinishedListener.onError(skuType);
                    }
                    return;
                }
                List<String> skuList = new ArrayList<>();
                if (skuType.equals(SkuType.INAPP)) {
                    Collections.addAll(skuList, inAppSKUS);
                } else if (skuType.equals(SkuType.SUBS)) {
                    Collections.addAll(skuList, subsSKUS);
                }
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(skuType);
                // The answer arrives in MySkuDetailsResponseListener, which holds the query
                // listener captured at this moment.
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new MySkuDetailsResponseListener(mOnQueryFinishedListener, skuType));
            }
        };
        executeServiceRequest(queryRequest);
    }

    /**
     * 购买内购商品
     *
     * @param skuId 商品ID
     */
    public void purchaseInApp(String skuId) {
        Log.i(TAG,"发起内购:"+skuId);
        // In-app purchases go through a server order first; purchaseSubs below launches the flow
        // directly with no order.
        createOrder(skuId,SkuType.INAPP);
    }

    /**
     * 购买订阅商品
     *
     * @param skuId 商品ID
     */
    public void purchaseSubs(String skuId) {
        Log.i(TAG,"发起订阅:"+skuId);
        this.purchase(UnityPlayer.currentActivity, skuId, SkuType.SUBS);
    }

    private void createOrder(final String skuId,final String skuType){
        JsonObject jo = new JsonObject();
        // Removes every non-digit, so "gem2x50" becomes "250"; trim has nothing left to remove.
        Pattern p = Pattern.compile("[^0-9]");
        String mvid = p.matcher(skuId).replaceAll("").trim();
        jo.addProperty("UserId",accountId);
        jo.addProperty("MVId",mvid);
        // Throws before any request is sent if skuId is not a key of skusJO.
        jo.addProperty("MVAmount",skusJO.getAsJsonObject(skuId).get("money").getAsNumber());
        // Plain concatenation, so notifyUrl must already end with the separator the server
        // expects; for example, a base ending in "/" gives ".../google".
        String url = notifyUrl+"google";
        sendHttpsRequest(url,jo.toString(),new HttpCallBack() {
            @Override
            public void execute(int code,String result) {
                // Runs on the worker thread of sendHttpsRequest, so purchase is also called from
                // that thread.
                if(code == 0){
                    try {
                        JSONObject resJson = new JSONObject(result);
                        if(resJson.getInt("code")==0){
                            // On server code 0, "data" holds the order id, which is packed with
                            // the user id and price below.
                            String orderid = resJson.getString("data");
                            JsonObject jo = new JsonObject();
                            jo.addProperty("userid",accountId);
                            jo.addProperty("orderid",orderid);
                            jo.addProperty("money",skusJO.getAsJsonObject(skuId).get("money").getAsDouble());
                            // Base64.DEFAULT appends a line break, so the payload ends in a
                            // newline; it encodes {"userid","orderid","money"}.
                            developerPayload = Base64.encodeToString(jo.toString().getBytes(),Base64.DEFAULT);
                            purchase(UnityPlayer.currentActivity, skuId, skuType);
                        }else{
                            // A non-zero server code, unparseable JSON and a transport failure all
                            // end in CreateOrderError, -3.
                            if(mOnPurchaseFinishedListener!=null){
                                mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.CreateOrderError);
                            }
                        }
                    } catch (JSONException e) {
                        if(mOnPurchaseFinishedListener!=null){
                            mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.CreateOrderError);
                        }
                    }
                }else{
                    if(mOnPurchaseFinishedListener!=null){
                        mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.CreateOrderError);
                    }
                }
            }
        });
    }

    /**
     * 购买商品
     *
     * @param skuId 商品ID
     */
    private void purchase(Activity activity, String skuId, @SkuType String skuType) {
        // Reports BillingClientNull, -1, through PurchaseFinished.
        if (mBillingClient == null) {
            if (mOnPurchaseFinishedListener != null) {
                mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.BillingClientNull);
            }
            return;
        }
        // When not ready, this reports BillingClientDisconnect, -2, although connection() has just
        // started an attempt; the caller must buy again later.
        if (connection()) {
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSku(skuId).setType(skuType).setDeveloperPayload(developerPayload).build();
            // The outcome arrives in MyPurchasesUpdatedListener, not here.
            mBillingClient.launchBillingFlow(activity, params);
        } else {
            if (mOnPurchaseFinishedListener != null) {
                mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.BillingClientDisconnect);
            }
        }
    }

    /**
     * 耗费商品
     *
     * @param purchaseToken 商品token
     */
    public void consumeAsync(String purchaseToken) {
        // With no client this reports -1; otherwise the consume runs without a readiness check,
        // and its result goes to MyConsumeResponseListener.
        if (mBillingClient == null) {
            if (mOnConsumeFinishedListener != null) {
                mOnConsumeFinishedListener.onError();
            }
            return;
        }
        Log.i(TAG,"消耗商品");
        // Called by NotifyPay only after the server has verified the purchase.
        mBillingClient.consumeAsync(
                purchaseToken,
                new MyConsumeResponseListener()
        );
    }
    /**
     * 查询已购或者已订阅的商品
     */
    public List<Purchase> queryPurchasesInApp() {
        Log.i(TAG,"获取已经内购的商品");
        return queryPurchases(SkuType.INAPP);
    }

    public List<Purchase> queryPurchasesSubs() {
        Log.i(TAG,"获取已经订阅的商品");
        return queryPurchases(SkuType.SUBS);
    }

    /**
     * Synchronous. Returns null when the client is null, when it is not ready (which also starts
     * connecting) or when the response is not OK.
     */
    private List<Purchase> queryPurchases(@SkuType String skuType) {
        List<Purchase> purchaseList = null;
        if (mBillingClient != null) {
            if(mBillingClient.isReady()){
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
                if (result != null && result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    purchaseList = result.getPurchasesList();
                    String js = new Gson().toJson(purchaseList);
                    Log.i(TAG,skuType+" queryPurchasesSubs:Success "+js);
                    // Each owned in-app purchase is sent to NotifyPay, so one still unconsumed is
                    // sent again on every query, for example at each init. Subscriptions are
                    // returned but not forwarded.
                    if (isAutoConsumeAsync&&purchaseList!=null) {
                        for(Purchase purchase:purchaseList){
                            if(skuType.equals(SkuType.INAPP)){
                                NotifyPay(purchase);
                            }
                        }
                    }
                }
            }else{
                connection();
            }
        }
        return purchaseList;
    }

    public int getPurchasesSizeSubs(){
        List<Purchase> list = queryPurchasesSubs();
        // -1 tells "no answer" apart from 0 owned subscriptions.
        return list!=null?list.size():-1;
    }

    public int getInAppPositionBySku(String sku) {
        return getPositionBySku(sku, SkuType.INAPP);
    }

    public int getSubsPositionBySku(String sku) {
        return getPositionBySku(sku, SkuType.SUBS);
    }

    /**
     * Linear search for the array index; for example, with ["a","b"] the SKU "b" gives 1. Returns
     * -1 when the SKU is absent or the type is neither constant.
     */
    private int getPositionBySku(String sku, String skuType) {
        int position = 0;
        if (skuType.equals(SkuType.INAPP)) {
            for (String skuItem : inAppSKUS) {
                if (skuItem.equals(sku)) {
                    return position;
                }
                position++;
            }
        } else if (skuType.equals(SkuType.SUBS)) {
            for (String skuItem : subsSKUS) {
                if (skuItem.equals(sku)) {
                    return position;
                }
                position++;
            }
        }
        return -1;
    }

    /**
     * Runs the request on the caller's thread, and only when the client is already ready.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (connection()) {
            runnable.run();
        }
    }

    public String getInAppSkuByPosition(int position) {
        // Out-of-range positions, including -1 from getPositionBySku, give null.
        if (position < 0 || position >= inAppSKUS.length) {
            return null;
        } else {
            return inAppSKUS[position];
        }
    }

    public String getSubsSkuByPosition(int position) {
        if (position < 0 || position >= subsSKUS.length) {
            return null;
        } else {
            return subsSKUS[position];
        }
    }

    @Nullable
    private String getSkuType(String sku) {
        // A SKU listed in both arrays counts as in-app. Null for an unknown SKU, which
        // onPurchasesUpdated then skips.
        if (Arrays.asList(inAppSKUS).contains(sku)) {
            return SkuType.INAPP;
        } else if (Arrays.asList(subsSKUS).contains(sku)) {
            return SkuType.SUBS;
        } else {
            return null;
        }
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability != null) {
            int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
            // True only for SUCCESS; every other status, such as services missing or out of date,
            // gives false.
            if (errorCode == ConnectionResult.SUCCESS) {
                return true;
            }
        }
        return false;
    }

    public boolean isReady() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    public boolean isAutoConsumeAsync() {
        return isAutoConsumeAsync;
    }

    public void setIsAutoConsumeAsync(boolean isAutoConsumeAsync) {
        this.isAutoConsumeAsync = isAutoConsumeAsync;
    }

    /**
     * Static, so it works before init. mOnConsumeFinishedListener is not cleared here.
     */
    public static void cleanListener(){
        mOnPurchaseFinishedListener = null;
        mOnQueryFinishedListener = null;
        mOnStartSetupFinishedListener = null;
        if(builder!=null){
            builder.setListener(null);
        }
    }

    public static void endConnection(){
        if(mBillingClient!=null){
            // Closes and nulls the client only when it is ready; a client that is still connecting
            // is kept. After nulling, the next init builds a new client.
            if(mBillingClient.isReady()){
                mBillingClient.endConnection();
                mBillingClient = null;
            }
        }
    }

    /**
     * 消耗商品回调接口
     */
    private class MyConsumeResponseListener implements ConsumeResponseListener {

        @Override
        public void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String outToken) {
            // With no consume listener the result is only logged.
            if (mOnConsumeFinishedListener == null) {
                Log.e(TAG,"警告:接收到消耗商品回调，但消耗商品接口为Null，请设置消耗商品接口。");
                return;
            }
            if (responseCode == BillingClient.BillingResponse.OK) {
                mOnConsumeFinishedListener.onSuccess(outToken);
            } else {
                mOnConsumeFinishedListener.onFail(responseCode);
            }
        }
    }

    /**
     * 服务器错误码
     */
    class GooglePurchaseErrorCode {
        /**
         * Sent as the code of a PurchaseFinished message through onError. -4 is server code 10 on
         * verification, and -10 is any other verification failure.
         */
        public static final int VerifyGoogleFaults = -4;
        public static final int CreateOrderError = -3;
        public static final int BillingClientDisconnect = -2;
        public static final int BillingClientNull = -1;
        public static final int Other = -10;
    }

    /**
     * Gson serializes this as {"code":...,"data":...}, with defaults 0 and "".
     */
    static class GoogleResult{
        int code = 0;
        String data = "";
        public GoogleResult(){

        }
        public GoogleResult(int code){
            this.code = code;
        }
        public GoogleResult(int code,String data){
            this.code = code;
            this.data = data;
        }
    }

    /**
     * 发送Http请求给服务器验证
     *
     * @param urlStr  地址
     * @param data    json数据
     * @param httpCallBack 执行完后回调
     */
    void sendHttpsRequest(final String urlStr, final String data, final HttpCallBack httpCallBack) {
        Log.d(TAG, "[SendHttpsRequest]" + urlStr);

        // Each call starts a new thread; the callback runs on it with 0 and the body, or with -1
        // and the exception message.
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connect = null;
                try {
                    URL url = new URL(urlStr);
                    connect = (HttpURLConnection) url.openConnection();
                    connect.setDoInput(true);
                    connect.setDoOutput(true);
                    // Only the connect timeout is set; the read uses the connection's default
                    // timeout.
                    connect.setConnectTimeout(10000); // 这里单位：毫秒
                    connect.setRequestMethod("POST");
                    // On Android the default charset is UTF-8, so this length matches the bytes
                    // written below.
                    connect.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
                    connect.setUseCaches(false);
                    connect.getOutputStream().write(data.getBytes("utf-8"));
                    connect.getOutputStream().flush();
                    connect.getOutputStream().close();

                    InputStreamReader in = null;
                    try{
                        in  = new InputStreamReader(connect.getInputStream(), "utf-8");

                        String strRead = "";
                        int iTmp;
                        // Reads one character at a time until end of stream and appends it to the
                        // string.
                        while (true) {
                            iTmp = in.read();
                            if (iTmp == -1) {
                                break;
                            }
                            strRead += (char) iTmp;
                        }
                        Log.d(TAG, "[SendHttpRequest]" + strRead);
                        if (httpCallBack != null) {
                            // The callback runs inside the try, so if it throws, the catch below
                            // calls it again with -1.
                            httpCallBack.execute(0,strRead);
                        }
                    }finally {
                        if(in!=null){
                            in.close();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[SendHttpRequest]" + e.getMessage());
                    if (httpCallBack != null) {
                        httpCallBack.execute(-1,e.getMessage());
                    }
                } finally {
                    if(connect!=null){
                        connect.disconnect();
                    }
                }
            }
        });
        sendThread.start();
    }

    void NotifyPay(final Purchase purchase){
        // The purchase's original JSON and signature go to the server, which checks them against
        // Google Play.
        JsonObject jo = new JsonObject();
        jo.addProperty("signtureData",purchase.getOriginalJson());
        jo.addProperty("signture",purchase.getSignature());
        String url = notifyUrl+"notify/google";
        sendHttpsRequest(url, jo.toString(), new HttpCallBack() {
            @Override
            public void execute(int code,String result) {
                if(code == 0){
                    try {
                        JSONObject resJson = new JSONObject(result);
                        if(resJson.getInt("code")==0){
                            // The consume starts before success is reported; its own result comes
                            // separately as ConsumeFinished.
                            consumeAsync(purchase.getPurchaseToken());

                            if(mOnPurchaseFinishedListener!=null){
                                // The track event runs only when the purchase listener is set, and
                                // it reads the price from skusJO by SKU.
                                mOnPurchaseFinishedListener.onSuccess(purchase);
                                //trackevent
                                PocketSDK.getInstance().PayTrack(
                                        skusJO.getAsJsonObject(purchase.getSku()).get("money").getAsDouble(),
                                        purchase.getOrderId());
                            }

                        }else if(resJson.getInt("code")==10){
                            if(mOnPurchaseFinishedListener!=null){
                                mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.VerifyGoogleFaults);
                            }
                        }else{
                            if(mOnPurchaseFinishedListener!=null){
                                mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.Other);
                            }
                        }
                    } catch (JSONException e) {
                        if(mOnPurchaseFinishedListener!=null){
                            mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.Other);
                        }
                    }
                }else{
                    if(mOnPurchaseFinishedListener!=null){
                        mOnPurchaseFinishedListener.onError(GooglePurchaseErrorCode.Other);
                    }
                }
            }
        });
    }

    /**
     * 查询商品结果回调接口
     */
    private class MySkuDetailsResponseListener implements SkuDetailsResponseListener {

        private OnQueryFinishedListener mOnQueryFinishedListener;

        private String skuType;

        /**
         * Holds the listener given at request time, so a later cleanListener does not affect a
         * query already in flight; the field hides the static one.
         */
        public MySkuDetailsResponseListener(OnQueryFinishedListener mOnQueryFinishedListener, String skuType) {
            this.mOnQueryFinishedListener = mOnQueryFinishedListener;
            this.skuType = skuType;
        }

        @Override
        public void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList) {
            if (mOnQueryFinishedListener == null) {
                Log.e(TAG,"警告:接收到查询商品回调，但查询商品接口为Null，请设置购买接口。eg:setOnQueryFinishedListener()");
                return;
            }
            // An OK code with a null list goes to onFail with code 0.
            if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                mOnQueryFinishedListener.onSuccess(skuType, skuDetailsList);
            } else {
                mOnQueryFinishedListener.onFail(skuType, responseCode);
            }
        }
    }

    /**
     * 购买商品结果回调接口
     */
    private class MyPurchasesUpdatedListener implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            // With no purchase listener the whole update is dropped, including server verification
            // of new purchases.
            if (mOnPurchaseFinishedListener == null) {
                Log.e(TAG,"警告:接收到购买回调，但购买商品接口为Null，请设置购买接口。eg:setOnPurchaseFinishedListener()");
                return;
            }
            // The OK path sends no message directly: success arrives only after NotifyPay's server
            // verification. Subscriptions and unknown SKUs produce no message.
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                if (isAutoConsumeAsync) {
                    // 内购商品交给服务器验证，验证通过后再消耗
                    for (Purchase purchase : purchases) {
                        String skuId = purchase.getSku();
                        if (skuId != null) {
                            String skuType = getSkuType(skuId);
                            if (skuType != null && skuType.equals(SkuType.INAPP)) {
                                NotifyPay(purchase);
                            }
                        }
                    }
                }
            } else {
                // Any non-OK billing code, such as a user cancel, is forwarded to onFail as it is.
                mOnPurchaseFinishedListener.onFail(responseCode);
            }
        }
    }
    /**
     * 谷歌内购类型
     */
    @StringDef({
            // Source-retention string constants that copy the billing client's SKU types, so
            // @SkuType parameters accept only these two values.
            SkuType.INAPP,
            SkuType.SUBS
    })
    @Retention(RetentionPolicy.SOURCE)
    private @interface SkuType {
        /**
         * 内购商品
         */
        String INAPP = BillingClient.SkuType.INAPP;
        /**
         * 订阅商品
         */
        String SUBS = BillingClient.SkuType.SUBS;
    }
    /**
     * Sent by ordinal, so StartSetupFinished is 0, QueryFinished 1, PurchaseFinished 2 and
     * ConsumeFinished 3.
     */
    enum GoogleSDKMessageType{
        StartSetupFinished,
        QueryFinished,
        PurchaseFinished,
        ConsumeFinished
    }
}
