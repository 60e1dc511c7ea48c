// Stand-in for Google Play Billing's BillingFlowParams: the product, its type and the payload.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String skuType;
    private String developerPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSku() {
        return sku;
    }

    String getSkuType() {
        return skuType;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
