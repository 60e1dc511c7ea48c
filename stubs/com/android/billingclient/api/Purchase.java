// Stand-in for Google Play Billing's Purchase: the purchase JSON that the billing stand-in makes.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final transient String skuType;

    Purchase(String originalJson, String signature, String skuType) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.skuType = skuType;
    }

    String getSkuType() {
        return skuType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return field("orderId");
    }

    public String getSku() {
        return field("productId");
    }

    public String getPurchaseToken() {
        return field("purchaseToken");
    }

    /**
     * Parses originalJson on each call and gives null for a missing field or bad JSON, whereas the
     * library's Purchase parses it in its constructor, which throws JSONException.
     */
    private String field(String name) {
        try {
            return new JSONObject(originalJson).optString(name, null);
        } catch (JSONException e) {
            return null;
        }
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
