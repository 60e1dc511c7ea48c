// Stand-in for Google Play Billing's SkuDetails: the id and type of one product.
package com.android.billingclient.api;

public class SkuDetails {
    private final String productId;
    private final String type;

    /**
     * No getters here, unlike Play Billing's getSku, getType and getPrice.
     */
    SkuDetails(String productId, String type) {
        this.productId = productId;
        this.type = type;
    }
}
