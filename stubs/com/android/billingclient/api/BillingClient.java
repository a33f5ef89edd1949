/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), written for this app: the real
 * client only answers BILLING_UNAVAILABLE where no Play Store runs. See README.md.
 *
 * A plain store: it connects, answers product queries from a catalogue that its caller fills
 * (addProduct), and holds the purchases paid in it for the life of the process. A purchase flow
 * ends unpaid (USER_CANCELED) unless a test called payNextPurchase first. Answers arrive on the
 * main thread, after the call, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> CATALOGUE = new LinkedHashMap<>();
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static boolean nextPurchasePaid = false;

    /** Adds a product (SkuDetails JSON with productId and type) to the store's catalogue. */
    public static void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails skuDetails = new SkuDetails(skuDetailsJson);
        CATALOGUE.put(skuDetails.getSku(), skuDetails);
    }

    /** A test's own call: the next purchase flow is paid instead of ending unpaid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /** Empties the store: no products, no purchases. */
    public static void reset() {
        CATALOGUE.clear();
        PURCHASES.clear();
        nextPurchasePaid = false;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "Response code " + responseCode);
    }

    private BillingResult connectedResult() {
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : PURCHASES) {
            if (purchase.type.equals(skuType)) {
                purchases.add(purchase);
            }
        }
        BillingResult billingResult = connectedResult();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(billingResult, purchases));
    }

    /** Answers the catalogue's products of the asked type and ids, in the asked order. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails skuDetails = CATALOGUE.get(sku);
            if (skuDetails != null && skuDetails.getType().equals(params.skuType)) {
                found.add(skuDetails);
            }
        }
        BillingResult billingResult = connectedResult();
        mainHandler.post(() -> listener.onSkuDetailsResponse(billingResult, found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        SkuDetails skuDetails = params.skuDetails == null ? null : CATALOGUE.get(params.skuDetails.getSku());
        if (skuDetails == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        for (Purchase purchase : PURCHASES) {
            if (purchase.getSkus().contains(skuDetails.getSku())) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        mainHandler.post(() -> {
            if (paid) {
                Purchase purchase = new Purchase(skuDetails.getSku(), skuDetails.getType(),
                        "GPA." + (PURCHASES.size() + 1), UUID.randomUUID().toString(), System.currentTimeMillis());
                PURCHASES.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                responseCode = BillingResponseCode.OK;
            }
        }
        BillingResult billingResult = result(responseCode);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }
}
