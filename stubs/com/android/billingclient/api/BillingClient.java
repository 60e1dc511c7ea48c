// Stand-in for Google Play Billing's client (1.x shape; the billing service is not rebuilt here).
// It answers unpaid: a billing flow is cancelled unless a test's own call to setNextFlowPaid(true)
// has made the next one paid. Answers come on the main thread, as the service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static boolean nextFlowPaid = false;

    /**
     * For tests only: makes the next billing flow end paid.
     */
    public static void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    /**
     * The context is not kept in this stub, unlike Play Billing's builder, which needs it to bind
     * to the Play Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<>();
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub always reports OK without binding to anything, whereas the real client can answer
     * with an error such as billing being unavailable.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getSkuType().equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    /**
     * The activity is ignored and no purchase screen is shown here, while the real client opens
     * Google Play's purchase flow.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        final List<Purchase> purchases = new ArrayList<>();
        if (paid) {
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA." + UUID.randomUUID());
                json.put("productId", params.getSku());
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("developerPayload", params.getDeveloperPayload());
                String originalJson = json.toString();
                // The signature is a bare SHA-256 digest of the JSON, not the RSA signature by
                // Google's key that real purchases carry.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
                purchases.add(new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP), params.getSkuType()));
            } catch (JSONException | NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (owned) {
                    owned.addAll(purchases);
                }
                if (listener == null) {
                    return;
                }
                listener.onPurchasesUpdated(paid ? BillingResponse.OK : BillingResponse.USER_CANCELED, paid ? purchases : null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean found = false;
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(purchase);
                    found = true;
                    break;
                }
            }
        }
        final int code = found ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }
}
