/*
 * Wraps the billing library's client in one shared instance that connects to the billing service,
 * restores owned in-app and subscription purchases, looks up product details and runs a purchase.
 * Results are not returned; every outcome is posted as a MessageEvent on the default EventBus.
 * setupInstance must run before init, because the callbacks reach shared state through
 * getInstance(). A purchase starts in purchaseSku, which sets purchaseRunning and queries details.
 * onSkuDetailsResponse then launches the billing flow, the purchases listener acknowledges the
 * bought item, and onAcknowledgePurchaseResponse posts success. The boolean fields carry this
 * state between the asynchronous callbacks.
 */
package com.lanvofen.app.shop;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.MessageEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class BillingHelper implements SkuDetailsResponseListener, AcknowledgePurchaseResponseListener {

    /**
     * Holds a purchase token, not an order ID. It is set from the acknowledged purchase, or, for
     * an item that is already owned, from the restored in-app list.
     */
    public static String PurchaseID;
    /**
     * Order ID of the last matching purchase seen as PURCHASED in onPurchasesUpdated; the
     * already-owned path does not set it.
     */
    public static String OrderID;
    private BillingClient billingClient;
    private Context mContext;
    /**
     * Created by setupInstance. The callbacks read and write their flags through it, so they act
     * on whatever instance it holds when they fire.
     */
    public static BillingHelper instance;
    /**
     * Filled by refreshPurchasesAsync, together with mSubPurchaseList, and null until that query
     * succeeds. getPurchasedProducts and getOrderIDForPurchaseIdentifier therefore need a
     * completed restore.
     */
    private List<Purchase> mInAppPurchaseList;
    private List<Purchase> mSubPurchaseList;
    /**
     * Details gathered across both the INAPP and SUBS passes of one lookup; getProductsDetails
     * replaces it with a new list each time.
     */
    private List<com.lanvofen.app.shop.SkuDetails> productDetails;
    /**
     * Becomes true only after both purchase queries succeed, not when the service connects; a
     * disconnect sets it back to false.
     */
    private Boolean isConnected = false;
    /**
     * Each of these two flags is set when its purchase query succeeds. Whichever callback finishes
     * second sees the other flag set and completes initialization.
     */
    private Boolean refreshInAppFinished = false;
    private Boolean refreshSubFinished = false;
    private Boolean isInitializing = false;
    /**
     * False during the INAPP details pass and true during the SUBS pass. It decides whether
     * onSkuDetailsResponse chains a second query or finishes.
     */
    private Boolean checkDetailsSub = false;
    /**
     * True from purchaseSku until the purchase succeeds, fails or is cancelled. While it is set, a
     * single details result launches the flow and a successful reconnect relaunches it.
     */
    private Boolean purchaseRunning = false;
    /**
     * Set only when a restore started with a null callback completes; after that, a successful
     * connection setup skips querying purchases again.
     */
    private Boolean purchasesRestored = false;
    /**
     * SKU list saved by getProductsDetails so the SUBS pass can reuse it.
     */
    private List<String> checkSkuDetailsList;
    /**
     * Library details of the product being bought; the purchase listener matches returned
     * purchases against its SKU.
     */
    private SkuDetails purchaseSkuDetail = null;
    /**
     * Returns null until setupInstance has run.
     */
    public static BillingHelper getInstance() {
        if (instance != null) {
            return instance;
        }
        return null;
    }


    /**
     * Replaces any previous instance; the new one starts unconnected, with all flags false.
     */
    public static void setupInstance(Context context) {
        BillingHelper.instance = new BillingHelper(context);
    }


    public Boolean isInitialized() {
        return this.isConnected;
    }

    /**
     * Field initializers run before this body, so purchasesUpdatedListener is already set when it
     * is passed to the builder. Building the client does not connect it; init does that.
     */
    public BillingHelper(Context context) {
        this.mContext = context;
        this.billingClient = BillingClient.newBuilder(context)
                .setListener(this.purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Receives the outcome of a launched billing flow. On OK, only purchases whose first SKU
     * matches purchaseSkuDetail are handled. ITEM_ALREADY_OWNED posts purchaseProductAllreadyOwned
     * with a token looked up in the restored list. Any other code goes to
     * handleErrorResponseCodesForPuchasing. OK with a null list also lands in that else branch,
     * where no case matches OK, so it only clears purchaseRunning.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if ((responseCode == BillingClient.BillingResponseCode.OK && purchases != null) || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        // Only the first SKU of each purchase is compared. purchaseSkuDetail must
                        // be set here, which puchaseSkuWithSkuDeteils does before launching the
                        // flow.
                        if (purchase.getSkus().get(0).equals(BillingHelper.getInstance().purchaseSkuDetail.getSku())) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                OrderID = purchase.getOrderId();
                                PurchaseID = purchase.getPurchaseToken();
                                AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                // The helper itself is the acknowledge listener, so success is
                                // announced only after acknowledgement succeeds.
                                billingClient.acknowledgePurchase(ack, instance);
                            }
                            // Cleared for any matching purchase, purchased or not; a pending
                            // purchase therefore ends here with no event.
                            purchaseRunning = false;
                        }
                    }
                }

                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Searches only mInAppPurchaseList, so this is null when the item is missing
                    // from the last restore.
                    PurchaseID = BillingHelper.getInstance().getOrderIDForPurchaseIdentifier(purchaseSkuDetail.getSku());
                    EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductAllreadyOwned, BillingHelper.getInstance().purchaseSkuDetail));
                    purchaseRunning = false;
                }

            } else {
                handleErrorResponseCodesForPuchasing(billingResult.getResponseCode());
                purchaseRunning = false;
            }
        }
    };

    /**
     * Connects, then restores purchases. When already connected, it only posts the completion
     * event and returns: the callback type, or initializeInAppPurchaseFinished when the callback
     * is null. The other setup codes post that completion event with a reason string. If a
     * purchase is running, they also post purchaseProductFailed with the same reason.
     */
    public void init(EventType callback) {
        if (isInitializing) {
            EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished, "INITIALIZING"));
            return;
        }

        if (isConnected) {
            if (callback == null) {
                EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished));
            } else {
                EventBus.getDefault().post(new MessageEvent(callback));
            }
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // After a completed null-callback restore this is skipped, and this branch
                    // itself then posts no completion event.
                    if (!BillingHelper.getInstance().purchasesRestored) {
                        refreshPurchasesAsync(callback);
                    }
                    // Resumes a purchase cut off by a disconnect, reusing the saved library
                    // details.
                    if (BillingHelper.getInstance().purchaseRunning) {
                        BillingHelper.getInstance().puchaseSkuWithSkuDeteils(BillingHelper.getInstance().purchaseSkuDetail);
                    }

                } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    if (callback == null) {
                        EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished, "BILLING_UNAVAILABLE"));
                    } else {
                        EventBus.getDefault().post(new MessageEvent(callback, "BILLING_UNAVAILABLE"));
                    }
                    if (BillingHelper.getInstance().purchaseRunning) {
                        EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "BILLING_UNAVAILABLE"));
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    if (callback == null) {
                        EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished, "SERVICE_UNAVAILABLE"));
                    } else {
                        EventBus.getDefault().post(new MessageEvent(callback, "SERVICE_UNAVAILABLE"));
                    }
                    if (BillingHelper.getInstance().purchaseRunning) {
                        EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "SERVICE_UNAVAILABLE"));
                    }
                } else {
                    if (callback == null) {
                        EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished, "ERROR"));
                    } else {
                        EventBus.getDefault().post(new MessageEvent(callback, "ERROR"));
                    }
                    if (BillingHelper.getInstance().purchaseRunning) {
                        EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "ERROR"));
                    }
                }


            }

            @Override
            public void onBillingServiceDisconnected() {
                // Marks the helper unconnected before calling init(null), so init does not take
                // its already-connected shortcut and starts a new connection.
                BillingHelper.getInstance().isConnected = false;
                EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished, "DISCONNECTED"));
                // Try to reconnect right away
                BillingHelper.getInstance().init(null);
            }


        });
    }

    /**
     * Null until getProductsDetails has run; it holds results from both query passes.
     */
    public List<com.lanvofen.app.shop.SkuDetails> getProductDetailsResult() {
        return productDetails;
    }

    /**
     * Linear search by SKU that returns null when nothing matches. It needs getProductsDetails to
     * have run, since productDetails is null before that.
     */
    public com.lanvofen.app.shop.SkuDetails getProductsDetailsResultForSku(String sku) {
        for (int i = 0; i < this.productDetails.size(); i++) {
            com.lanvofen.app.shop.SkuDetails skuDetails = this.productDetails.get(i);
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * Final step of a purchase. purchaseRunning is cleared for every result. OK posts
     * purchaseProduct with the bought item's details; any other code maps to
     * purchaseProductFailed.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        int responseCode = billingResult.getResponseCode();
        this.purchaseRunning = false;

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            EventBus.getDefault().post(new MessageEvent(EventType.purchaseProduct, getInstance().purchaseSkuDetail));
        } else {
            handleErrorResponseCodesForPuchasing(responseCode);
        }

    }

    /**
     * Marks a purchase as running and queries details for this one SKU. Example: for a
     * subscription SKU, the INAPP pass returns no match, so the lookup chains into the SUBS pass.
     * There the single result launches the flow.
     */
    public void purchaseSku(String sku, Boolean subscription) {
        this.purchaseRunning = true;
        this.getProductsDetails(Arrays.asList(sku));
    }

    /**
     * Saves the details for the purchase listener, then opens the billing UI on
     * HypnoApplication.mainActivity. OK only means the flow started: purchaseRunning stays set and
     * the result arrives in purchasesUpdatedListener. ITEM_ALREADY_OWNED at launch is posted as
     * purchaseProduct, not as already owned.
     */
    public void puchaseSkuWithSkuDeteils(SkuDetails skuDetails) {
        this.purchaseSkuDetail = skuDetails;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        BillingResult responseCode = billingClient.launchBillingFlow(HypnoApplication.mainActivity, flowParams);
        int errorCode = responseCode.getResponseCode();
        switch (errorCode) {
            case BillingClient.BillingResponseCode.OK:

                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                this.purchaseRunning = false;
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProduct, this.purchaseSkuDetail));
                break;
            // purchaseRunning stays true here. If init really reconnects because isConnected is
            // false, onBillingSetupFinished launches the flow again.
            case -1:
                init(EventType.IGNORE);
                break;
            default:
                this.purchaseRunning = false;
                handleErrorResponseCodesForPuchasing(errorCode);
        }
    }


    /**
     * Turns a response code into a purchaseProductFailed event that carries the code's name.
     * Unlisted codes, including OK, post nothing, so callers clear purchaseRunning themselves.
     */
    public void handleErrorResponseCodesForPuchasing(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "BILLING_UNAVAILABLE"));
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "ITEM_UNAVAILABLE"));
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "ITEM_ALREADY_OWNED"));
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "ITEM_NOT_OWNED"));
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "SERVICE_DISCONNECTED"));
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "SERVICE_TIMEOUT"));
                break;
            case BillingClient.BillingResponseCode.ERROR:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "ERROR"));
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "FEATURE_NOT_SUPPORTED"));
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "SERVICE_UNAVAILABLE"));
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "USER_CANCELED"));
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "DEVELOPER_ERROR"));
                break;
        }
    }

    /**
     * Runs the INAPP and SUBS purchase queries in parallel. Each success stores its list and sets
     * its finished flag; the second to finish sets isConnected and posts completion. Only in the
     * null-callback case does it also set purchasesRestored. An INAPP failure reports
     * PURCHASES_GET_ERROR to the callback type. A SUBS failure always reports SUBS_GET_ERROR as
     * initializeInAppPurchaseFinished.
     */
    private void refreshPurchasesAsync(EventType callback) {

        this.billingClient.queryPurchasesAsync("inapp", (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e("HYPNOBOX", "Problem getting purchases: " + billingResult.getDebugMessage());
                if (callback == null) {
                    EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished, "PURCHASES_GET_ERROR"));
                } else {
                    EventBus.getDefault().post(new MessageEvent(callback, "PURCHASES_GET_ERROR"));
                }
            } else {
                this.mInAppPurchaseList = purchases;
                this.refreshInAppFinished = true;

                if (this.refreshSubFinished) {
                    BillingHelper.getInstance().isConnected = true;
                    if (callback == null) {
                        purchasesRestored = true;
                        EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished));
                    } else {
                        EventBus.getDefault().post(new MessageEvent(callback));
                    }
                }
            }
        });

        this.billingClient.queryPurchasesAsync("subs", (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e("HYPNOBOX", "Problem getting subscriptions: " + billingResult.getDebugMessage());
                EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished, "SUBS_GET_ERROR"));
            } else {
                this.mSubPurchaseList = purchases;
                this.refreshSubFinished = true;

                if (this.refreshInAppFinished) {
                    BillingHelper.getInstance().isConnected = true;

                    if (callback == null) {
                        purchasesRestored = true;
                        EventBus.getDefault().post(new MessageEvent(EventType.initializeInAppPurchaseFinished));
                    } else {
                        EventBus.getDefault().post(new MessageEvent(callback));
                    }
                }
            }
        });

        // Logged before either query answers, since both are asynchronous.
        Log.d("LANVOFEN", "Refreshing purchases started.");
    }

    /**
     * Returns the purchase token of the first PURCHASED in-app purchase that lists the identifier
     * among its SKUs, or null. Subscriptions are not searched, and the list must already be
     * restored.
     */
    public String getOrderIDForPurchaseIdentifier(String identifier) {
        for (Purchase inapp : this.mInAppPurchaseList) {
            if (inapp.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (String sku : inapp.getSkus()) {
                if (sku.equals(identifier)) {
                    return inapp.getPurchaseToken();
                }
            }
        }
        return null;
    }

    /**
     * Each overview element must be a mutable List<String> with a SKU at index 1. Owned in-app and
     * subscription purchases are flattened into [sku, seconds] pairs. For each pair that matches
     * an entry, the time is appended to that entry, which is added to the result. Example: entry
     * [x, "gold"] plus an owned "gold" bought at 1700000000123 ms becomes [x, "gold",
     * "1700000000"].
     */
    public List<List<String>> getPurchasedProducts(Object[] overviewOfProducts) {

        List<List<String>> list = new ArrayList<>();

        List<List<String>> fullList = new ArrayList<>();

        for (Purchase inapp : this.mInAppPurchaseList) {
            if (inapp.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (String iap : inapp.getSkus()) {
                List<String> res = new ArrayList<>();
                res.add(iap);
                // Purchase time is in milliseconds; integer division keeps whole seconds, so 1500
                // ms gives "1".
                res.add(Long.toString(inapp.getPurchaseTime() / 1000));
                fullList.add(res);
            }
        }

        for (Purchase inapp : this.mSubPurchaseList) {
            if (inapp.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (String iap : inapp.getSkus()) {
                List<String> res = new ArrayList<>();
                res.add(iap);
                res.add(Long.toString(inapp.getPurchaseTime() / 1000));
                fullList.add(res);
            }
        }

        for (int i = 0; i < overviewOfProducts.length; i++) {

            // The cast is unchecked; an element that is not a List throws ClassCastException here.
            List<String> objectList = (List<String>) overviewOfProducts[i];

            String identfier = objectList.get(1);

            for (List<String> purchaseList : fullList) {
                if (purchaseList.contains(identfier)) {
                    objectList.add(purchaseList.get(purchaseList.size() - 1));
                    // The same entry is mutated in place and added once per matching pair.
                    list.add(objectList);
                }
            }
        }


        return list;
    }

    /**
     * Handles both details passes. OK results are rebuilt as the app's SkuDetails from their
     * original JSON and appended to productDetails. During a purchase, exactly one result launches
     * the flow at once. Otherwise the INAPP pass chains into the SUBS pass. After the SUBS pass it
     * posts getProductsInfoFinished. During a purchase with no single match, it instead clears the
     * flag and posts purchaseProductFailed with DATA ERROR.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i("LANVOFEN", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (list == null || list.isEmpty()) {
                    Log.e("HYPNOBOX", "onSkuDetailsResponse: "
                            + "Found null or empty SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                } else {
                    for (SkuDetails skuDetails : list) {
                        try {
                            this.productDetails.add(new com.lanvofen.app.shop.SkuDetails(skuDetails.getOriginalJson()));
                        } catch (JSONException e) {

                        }
                        String sku = skuDetails.getSku();
                    }
                }
                break;
            default:
                Log.wtf("HYPNOBOX", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                EventBus.getDefault().post(new MessageEvent(EventType.getProductsInfoFinished, "ERROR WHEN QUERYING PRODUCTS INFO"));
        }

        // The single-result test fits because purchaseSku always queries exactly one SKU.
        // Whichever pass finds it launches the flow.
        if (this.purchaseRunning && list != null && list.size() == 1) {
            puchaseSkuWithSkuDeteils(list.get(0));
            return;
        }

        if (!this.checkDetailsSub) {

            checkProductsDetailsSub();
        } else {
            if (!this.purchaseRunning) {
                EventBus.getDefault().post(new MessageEvent(EventType.getProductsInfoFinished));
            } else {
                if (list == null || list.size() != 1) {
                    this.purchaseRunning = false;
                    EventBus.getDefault().post(new MessageEvent(EventType.purchaseProductFailed, "DATA ERROR"));
                }
            }
        }
    }

    /**
     * Starts the two-pass lookup with the INAPP type; onSkuDetailsResponse chains the SUBS pass
     * using the saved list. A null list posts NO ARGUMENTS SET and queries nothing.
     */
    public void getProductsDetails(List<String> productIds) {
        if (productIds == null) {
            EventBus.getDefault().post(new MessageEvent(EventType.getProductsInfoInitializedFinished, "NO ARGUMENTS SET"));
            return;
        }

        // A fresh list keeps results from an earlier lookup from mixing in.
        this.productDetails = new ArrayList<>();

        this.checkDetailsSub = false;

        this.checkSkuDetailsList = productIds;

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();

        skuDetailsParamsBuilder.setType(BillingClient.SkuType.INAPP).setSkusList(productIds);
        this.billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), this);

    }

    /**
     * Second pass over the same SKUs as subscriptions. checkDetailsSub is set before the query, so
     * the response takes the finishing branch instead of chaining again.
     */
    private void checkProductsDetailsSub() {
        this.checkDetailsSub = true;

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();

        skuDetailsParamsBuilder.setType(BillingClient.SkuType.SUBS).setSkusList(this.checkSkuDetailsList);
        this.billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), this);
        // Reassigning the field does not change the list object the builder was already given.
        this.checkSkuDetailsList = null;
    }
}
