/*
 * Drives GoogleSDK, the in-app billing bridge, against the BillingClient of this build and a local
 * GameServer. Play services is installed before every test, because the last test shows that
 * without that package the bridge creates no billing client. init() answers with a SETUP message
 * and then the SKU queries; results reach Unity as messages of type SETUP, QUERY, PURCHASE or
 * CONSUME, whose code field holds a BillingResponse or a GooglePurchaseErrorCode value. A paid
 * flow has to be asked for per purchase with BillingClient.setNextFlowPaid(true), since otherwise
 * the flow is cancelled.
 */
package com.aldarix.upslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.android.billingclient.api.BillingClient;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GoogleSDKTest extends UnityTestBase {
    /**
     * Two in-app SKUs with prices; their order fixes the positions checked below, coins_1 at 0 and
     * coins_5 at 1.
     */
    private static final String SKUS = "{\"coins_1\":{\"money\":0.99},\"coins_5\":{\"money\":4.99}}";
    private static final int SETUP = 0, QUERY = 1, PURCHASE = 2, CONSUME = 3;

    private final GameServer server = new GameServer();
    private String notifyUrl;

    @Before
    public void playServicesAndGameServer() throws Exception {
        installPlayServices();
        // The URL from the started server is what init passes to the bridge for creating and
        // verifying orders.
        notifyUrl = server.start();
    }

    @After
    public void stopGameServer() {
        server.stop();
    }

    private GoogleSDK init(String url) throws Exception {
        GoogleSDK google = start().getGoogleSDK();
        google.init("player-1", url, SKUS);
        // A setup code of 0 is BillingResponse.OK, and every test that uses init needs it before
        // any billing call.
        assertEquals(0, result(SETUP, 1).getInt("code"));
        return google;
    }

    private static JSONObject result(int type, int count) throws Exception {
        return new JSONObject(awaitUnity(SDKType.Google, type, count));
    }

    @Test
    public void initConnectsAndQueriesTheSkus() throws Exception {
        GoogleSDK google = init(notifyUrl);
        JSONObject inApp = result(QUERY, 1);
        assertEquals(0, inApp.getInt("code"));
        JSONArray details = new JSONArray(inApp.getString("data"));
        assertEquals(2, details.length());
        assertEquals("coins_5", details.getJSONObject(1).getString("productId"));
        // The second query answers an empty list, since this BillingClient returns one detail per
        // SKU asked for.
        assertEquals("[]", result(QUERY, 2).getString("data"));
        assertTrue(google.isReady());
        assertEquals(0, google.getPurchasesSizeSubs());

        assertEquals(1, google.getInAppPositionBySku("coins_5"));
        assertEquals(-1, google.getInAppPositionBySku("gems"));
        assertEquals("coins_1", google.getInAppSkuByPosition(0));
        // Position 2 lies past the two SKUs, so it gives null, and an unknown SKU gives position
        // -1.
        assertNull(google.getInAppSkuByPosition(2));

        // No owned purchase has this token, so the answer is ITEM_NOT_OWNED (8).
        google.consumeAsync("not-owned");
        assertEquals(BillingClient.BillingResponse.ITEM_NOT_OWNED, result(CONSUME, 1).getInt("code"));
        GoogleSDK.endConnection();
        assertFalse(google.isReady());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndTracked() throws Exception {
        GoogleSDK google = init(notifyUrl);
        BillingClient.setNextFlowPaid(true);
        google.purchaseInApp("coins_1");
        JSONObject bought = result(PURCHASE, 1);
        assertEquals(0, bought.getInt("code"));
        // The purchase data is nested: the message value is a JSON whose originalJson string is
        // itself the receipt JSON.
        JSONObject receipt = new JSONObject(new JSONObject(bought.getString("data")).getString("originalJson"));
        assertEquals("coins_1", receipt.getString("productId"));

        JSONObject consumed = result(CONSUME, 1);
        assertEquals(0, consumed.getInt("code"));
        // With auto-consume on, the bridge consumes right after the purchase; the consume message
        // carries the purchase token, and afterwards nothing is owned.
        assertEquals(receipt.getString("purchaseToken"), consumed.getString("data"));
        assertTrue(google.queryPurchasesInApp().isEmpty());
        // The Facebook event comes later than the purchase messages, so the test waits for it.
        // Facebook gets CNY while Firebase gets the USD set by resetBridges, so the two loggers
        // take their currency from different places.
        await(() -> logs(AppEventsLogger.TAG).contains("purchase 0.99 CNY"));
        assertTrue(logs(FirebaseAnalytics.TAG).contains("ecommerce_purchase currency=USD value=0.99"));
    }

    @Test
    public void unpaidPurchasesReportUserCanceled() throws Exception {
        GoogleSDK google = init(notifyUrl);
        // No paid flow is asked for, so both the in-app and the subscription flow end with
        // USER_CANCELED (1).
        google.purchaseInApp("coins_1");
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, result(PURCHASE, 1).getInt("code"));
        google.purchaseSubs("vip_month");
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, result(PURCHASE, 2).getInt("code"));
    }

    @Test
    public void serverFaultsReachUnityWithTheirCodes() throws Exception {
        GoogleSDK google = init(notifyUrl);
        // With auto-consume off, the paid purchase stays owned, so the next init finds it and
        // verifies it again.
        google.setIsAutoConsumeAsync(false);
        BillingClient.setNextFlowPaid(true);
        google.purchaseInApp("coins_1");
        await(() -> google.queryPurchasesInApp().size() == 1);

        // the owned purchase is verified again at init, by a server that did not make its order
        GameServer other = new GameServer();
        String otherUrl = other.start();
        google.setIsAutoConsumeAsync(true);
        // The second server never created coins_1's order, so the verification fails and comes
        // back as a PURCHASE message with VerifyGoogleFaults.
        google.init("player-1", otherUrl, SKUS);
        assertEquals(GoogleSDK.GooglePurchaseErrorCode.VerifyGoogleFaults, result(PURCHASE, 1).getInt("code"));

        // With the other server stopped, creating the order for a new purchase fails and gives
        // CreateOrderError.
        other.stop();
        google.setIsAutoConsumeAsync(false);
        google.init("player-1", otherUrl, SKUS);
        google.purchaseInApp("coins_5");
        assertEquals(GoogleSDK.GooglePurchaseErrorCode.CreateOrderError, result(PURCHASE, 2).getInt("code"));
    }

    @Test
    public void withoutPlayServicesNothingReachesBilling() throws Exception {
        // Removing the Play services package leaves the bridge without a billing client, so
        // isReady is false and the subscription count is -1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        GoogleSDK google = start().getGoogleSDK();
        google.init("player-1", notifyUrl, SKUS);
        assertFalse(google.isReady());
        assertEquals(-1, google.getPurchasesSizeSubs());
        google.purchaseSubs("vip_month");
        // Purchases then report BillingClientNull, and consume answers -1 in its code.
        assertEquals(GoogleSDK.GooglePurchaseErrorCode.BillingClientNull, result(PURCHASE, 1).getInt("code"));
        google.consumeAsync("token");
        assertEquals(-1, result(CONSUME, 1).getInt("code"));
    }
}
