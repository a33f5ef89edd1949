/*
 * Connects JavaScript in-app purchase commands to BillingHelper. The initialisation,
 * product-details and purchase flows each park their NativeCommand in a field and ask
 * BillingHelper to do the work. They finish when BillingHelper posts a MessageEvent that
 * onEventMainThread routes back to the parked command, while the owned-products flow answers at
 * once. A non-null parked field marks a flow in progress, so a second request of that kind gets
 * ERR_IN_PROGRESS without disturbing the first. Answers go back through the command's JsCommand
 * and ApiExecutor, and a finished purchase can also report revenue to AppsFlyer.
 */
package com.lanvofen.app.api;

import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.helper.ConnectionHelper;
import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.MessageEvent;
import com.lanvofen.app.model.NativeCommand;
import com.lanvofen.app.shop.BillingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InAppPurchaseAPI {

    /**
     * Set only after BillingHelper reports a clean start for iapInit; the other flows ask
     * BillingHelper.isInitialized() instead.
     */
    private boolean initialized = false;
    private NativeCommand iapInitCommand;
    private NativeCommand iapPurchaseCommand;
    private NativeCommand iapPurchaseInfoCommand;
    private NativeCommand iapPurchasedProductsCommand;
    /**
     * Holds the SKU rows of the latest product-details request, reused to build the answer in
     * request order.
     */
    private Object[] productInfoList;
    /**
     * Holds the parameters of the purchase in flight. Entries [0] and [1] are echoed in its
     * answer, [1] is the SKU, and [2], if present, is a Boolean passed to purchaseSku.
     */
    private Object[] originalProductInfo;

    public InAppPurchaseAPI()
    {
        // register for global event bus, so we can receive messages from the billing helper
        EventBus.getDefault().register(this);
    }

    /**
     * With the annotation's default thread mode this runs on whichever thread posts the event,
     * whatever the method's name says. Each branch answers the parked command of its own flow.
     */
    @Subscribe
    public void onEventMainThread(MessageEvent event) {

        if(event.getType() == EventType.initializeInAppPurchaseFinished) // billing initialization finished
        {
            if(iapInitCommand != null)
            {
                // A null payload means billing started without error; otherwise it is the error
                // text.
                Object payLoad = event.getPayLoad();
                initializeInAppPurchaseFinished((String)payLoad);
            }
            else
            {
                Log.d("ContentValues", "iapInitCommand is null. Check code");
            }
        }
        else if(event.getType() == EventType.initializeInAppPurchaseFinishedBeforeGetProductsInfo)
        {

            // Resumes getProductsInfo after it had to start billing first, using the command it
            // parked.
            getProductsDetail(iapPurchaseInfoCommand);
        }
        else if (event.getType() == EventType.purchaseProduct)
        {
            if(iapPurchaseCommand != null)
            {
                // Revenue goes to AppsFlyer only when details are present and the AppsFlyer flag
                // is on, but the JS success answer is sent either way with
                // BillingHelper.PurchaseID.
                SkuDetails skuDetails = (SkuDetails)event.getPayLoad();
                if(skuDetails != null)
                {
                    if(HypnoApplication.trackingEnabledAppsflyer){
                        fireAppsFlyerRevenueEvent(originalProductInfo, skuDetails);
                    }
                }
                callIapPurchaseSuccess(iapPurchaseCommand, originalProductInfo, BillingHelper.PurchaseID);
            }
            else
            {
                Log.d("ContentValues", "iapPurchaseCommand is null. Check code");
            }
        }
        else if (event.getType() == EventType.purchaseProductFailed)
        {
            if(iapPurchaseCommand != null)
            {
                Object payLoad = event.getPayLoad();
                callIapPurchaseFailedWithError(iapPurchaseCommand, originalProductInfo, (String)payLoad, true, null);
            }
            else
            {
                Log.d("ContentValues", "iapPurchaseCommand is null. Check code");
            }
        }
        else if (event.getType() == EventType.purchaseProductAllreadyOwned)
        {
            if(iapPurchaseCommand != null)
            {
                // An owned item is answered as a failure but still carries the existing purchase
                // id ahead of false and the reason.
                callIapPurchaseFailedWithError(iapPurchaseCommand, originalProductInfo, "ITEM_ALLREADY_OWNED", true, BillingHelper.PurchaseID);
            }
            else
            {
                Log.d("ContentValues", "iapPurchaseCommand is null. Check code");
            }
        }

        else if (event.getType() == EventType.getProductsInfoFinished)
        {
            // Any stored details result counts as success, even if none match the requested SKUs,
            // which then yields an empty list.
            if(BillingHelper.getInstance().getProductDetailsResult() != null)
            {
               callIapGetProductsInfoSuccessBillingv4(iapPurchaseInfoCommand);
            }
            else
            {
                callIapGetProductsInfoFailedWithError(iapPurchaseInfoCommand, "NO-DATA");
            }
            // Cleared after answering in all three product-info branches, so the next
            // getProductsInfo is accepted.
            iapPurchaseInfoCommand = null;
        }
        else if(event.getType() == EventType.getProductsInfoFailed)
        {
            callIapGetProductsInfoFailedWithError(iapPurchaseInfoCommand, (String)event.getPayLoad());
            iapPurchaseInfoCommand = null;
        }
        else if (event.getType() == EventType.getProductsInfoInitializedFinished)
        {
            callIapGetProductsInfoFailedWithError(iapPurchaseInfoCommand, (String)event.getPayLoad());
            iapPurchaseInfoCommand = null;
        }
    }

    /**
     * Returns a copy one slot longer with newElement last and leaves the given array as it was,
     * e.g. [a, b] plus c gives [a, b, c].
     */
    private Object[] addElementToArray(Object[] array, Object newElement) {
        Object[] newArr = Arrays.copyOf(array, array.length + 1);
        newArr[(newArr.length - 1)] = newElement;
        return newArr;
    }

    private void fireAppsFlyerRevenueEvent(Object[] originalProductInfo, SkuDetails skuDetails){
        String products = (String) originalProductInfo[1];

        if(skuDetails != null) {
            // The price is parsed from the display text first. If that fails it falls back to
            // micros, e.g. 4990000 micros gives 4.99.
            Double price = null;
            try{
              String priceAmount = formatPrice(skuDetails.getPrice());
              price = Double.parseDouble(priceAmount);
            }
            catch (Exception e){
                Log.d("ContentValues", e.toString());
            }
            if(price == null){
                price = (double) skuDetails.getPriceAmountMicros() / 1000000;
            }
            String PurchaseTitle = skuDetails.getTitle();
            String orderId = skuDetails.getSku();
            String currency = skuDetails.getPriceCurrencyCode();
            HypnoApplication.hypnoApplication.logAppsFlyerRevenueEvent(BillingHelper.OrderID, orderId, currency, PurchaseTitle, price);
        }
        else{
            Log.d("ContentValues", "SkuDetails is null. PLease check Your code!");
        }
    }

    /**
     * Keeps digits, dots, commas and parentheses, then turns every non-digit into a dot. "€4,99"
     * gives "4.99", but "$1,299.00" gives "1.299.00", which parseDouble rejects, so the caller
     * uses micros.
     */
    private String formatPrice(String priceAmount){
        priceAmount = priceAmount.trim();
        priceAmount = priceAmount.replaceAll("[^0-9(.,)]", "");
        priceAmount = priceAmount.replaceAll("[^0-9]", ".");
        priceAmount = priceAmount.trim();
        return  priceAmount;
    }

    private void initializeInAppPurchaseFinished(String payLoad) {
        if (payLoad == null) {
            initialized = true;
            callIapInitSuccess(iapInitCommand);
        } else {
            callIapInitFailedWithError(iapInitCommand, payLoad, true);
        }
    }

    /**
     * The first call parks the command and starts billing. While that is pending, further calls
     * get the non-final ERR_IN_PROGRESS, and after success any call is answered true at once.
     */
    public void iapInit(NativeCommand nativeCommand) {
        if (iapInitCommand == null && !initialized) {

            iapInitCommand = nativeCommand;
            BillingHelper.getInstance().init(null);// 1. init

        } else {
            if (initialized) {
                callIapInitSuccess(nativeCommand);
            } else {
                callIapInitFailedWithError(nativeCommand, "ERR_IN_PROGRESS", false);
            }
        }
    }

    private void callIapInitSuccess(NativeCommand nativeCommand) {
        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(true);
        iapInitCommand = null;
        executeCommand(jsCmd);
    }

    /**
     * With final_ false the parked command stays, so the request in flight still gets its own
     * answer.
     */
    private void callIapInitFailedWithError(NativeCommand nativeCommand, String errorMsg, boolean final_) {
        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(false);
        jsCmd.getParams().add(errorMsg);
        if (final_) {
            iapInitCommand = null;
        }
        executeCommand(jsCmd);
    }

    /**
     * Answers within the same call, so the parked field is set only while the lookup runs.
     */
    public void iapPurchasedProducts(NativeCommand nativeCommand) {
        if (iapPurchasedProductsCommand == null) {
            if (!BillingHelper.getInstance().isInitialized()) {
                callIapPurchasedProductsFailedWithError(nativeCommand, "ERR_IN_APP_PURCHASE_NOT_INITIALIZED", true);
            }
            else
            {
                iapPurchasedProductsCommand = nativeCommand;
                List<List<String>> productInfoList3 = getPurchasedProducts(nativeCommand.methodParameters);
                callIapPurchasedProductsSuccess(nativeCommand, productInfoList3);
            }
        }
        else
        {
            callIapPurchasedProductsFailedWithError(nativeCommand, "ERR_IN_PROGRESS", false);
        }
    }

    /**
     * The raw command parameters go to BillingHelper unchanged, and its list is returned as is.
     */
    private List<List<String>> getPurchasedProducts(Object[] methodParameters) {
        List<List<String>> purchasedProducts = new ArrayList<>();
        List<List<String>> productInfoList = BillingHelper.getInstance().getPurchasedProducts(methodParameters);
        return productInfoList;
    }

    private void callIapPurchasedProductsSuccess(NativeCommand nativeCommand, List<List<String>> purchasedProducts) {
        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(true);
        jsCmd.getParams().add(purchasedProducts);
        // The owned list is sent while offline too, with "OFFLINE" as a third entry after true and
        // the list.
        if (!ConnectionHelper.getInstance().isReachable()) {
            jsCmd.getParams().add("OFFLINE");
        }
        iapPurchasedProductsCommand = null;
        executeCommand(jsCmd);
    }

    private void callIapPurchasedProductsFailedWithError(NativeCommand nativeCommand, String errorMsg, boolean ad_final) {
        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(false);
        jsCmd.getParams().add(errorMsg);
        if (ad_final) {
            iapPurchasedProductsCommand = null;
        }
        executeCommand(jsCmd);
    }

    public void getProductsInfo(NativeCommand nativeCommand)
    {
        if (iapPurchaseInfoCommand == null) {
            iapPurchaseInfoCommand = nativeCommand;

            // If billing is not ready, init gets the follow-up event type, whose handler continues
            // with getProductsDetail on the parked command.
            if (BillingHelper.getInstance().isInitialized()){
                getProductsDetail(iapPurchaseInfoCommand);
            }
            else {
                BillingHelper.getInstance().init(EventType.initializeInAppPurchaseFinishedBeforeGetProductsInfo);
            }
        } else {
            callIapGetProductsInfoFailedWithError(nativeCommand, "ERR_IN_PROGRESS");
        }

    }

    /**
     * Every parameter must be a List whose index 1 is the SKU, e.g. ["subs", "premium"] adds
     * "premium". Other shapes throw ClassCastException or IndexOutOfBoundsException.
     */
    private void getProductsDetail(NativeCommand nativeCommand) {
        productInfoList = nativeCommand.methodParameters;
        List<String> productSku =  new ArrayList<>();
        for(int i = 0; i < productInfoList.length; i++)
        {
           productSku.add(((List<String>)productInfoList[i]).get(1));
        }
        BillingHelper.getInstance().getProductsDetails(productSku);
    }

    /**
     * Rows follow the request order, and SKUs without details are left out. A row is [type, sku,
     * price]. A free trial adds "0" and the trial text, otherwise an introductory offer adds that
     * price, and a trial wins when both exist.
     */
    private void callIapGetProductsInfoSuccessBillingv4(NativeCommand nativeCommand) {
        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(true);
        List<List<String>> productList = new ArrayList<>();
        // list is array with product arrays
        for(Object infoList : productInfoList) {

            // product is array with type id, sku and price list
            List<String> product = (List<String>) infoList;

            String sku = product.get(1);
            com.lanvofen.app.shop.SkuDetails skuDetails = BillingHelper.getInstance().getProductsDetailsResultForSku(sku);
            if (skuDetails != null) {
                if (skuDetails.hasFreeTrialPeriod()) {
                    // If product has a time limited trial active then indicate this
                    productList.add(new ArrayList<>(Arrays.asList(product.get(0), sku, skuDetails.getPrice(), "0", skuDetails.getFreeTrialDescriptionLocalized())));
                } else if (skuDetails.hasIntroductoryPrice()) {
                    // If product has a time limited initial offer active then indicate this
                    productList.add(new ArrayList<>(Arrays.asList(product.get(0), sku, skuDetails.getPrice(), skuDetails.getIntroductoryPrice())));
                } else {
                    productList.add(new ArrayList<>(Arrays.asList(product.get(0), sku, skuDetails.getPrice())));
                }
            }
        }

        jsCmd.getParams().add(productList);
        iapPurchasedProductsCommand = null;
        executeCommand(jsCmd);
    }

    /**
     * Unlike the init and purchase variants this clears nothing; the event handler clears
     * iapPurchaseInfoCommand where the failure is final.
     */
    private void callIapGetProductsInfoFailedWithError(NativeCommand nativeCommand, String errorMsg)
    {
        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(false);
        jsCmd.getParams().add(errorMsg);
        executeCommand(jsCmd);
    }

    /**
     * Billing must already be up, since this does not start it. The result arrives later through
     * the purchaseProduct events, and a null at index 2 fails on unboxing.
     */
    public void iapPurchase(NativeCommand nativeCommand) throws Exception {
        if (iapPurchaseCommand == null) {

            if (BillingHelper.getInstance().isInitialized()) {

                iapPurchaseCommand = nativeCommand;

                originalProductInfo = iapPurchaseCommand.methodParameters;

                String productSku = (String) originalProductInfo[1];

                boolean isLast = false;
                if(originalProductInfo.length >= 3)
                {
                    isLast = (Boolean) originalProductInfo[2];
                }

                BillingHelper.getInstance().purchaseSku(productSku, isLast);

            } else {
                callIapPurchaseFailedWithError(nativeCommand, nativeCommand.methodParameters, "ERR_IN_APP_PURCHASE_NOT_INITIALIZED", true, null);
            }
        } else {
            callIapPurchaseFailedWithError(nativeCommand, nativeCommand.methodParameters, "ERR_IN_PROGRESS", false, null);
        }
    }

    /**
     * Answer order is [0], [1], the purchase id when known, then true, with the flag last unlike
     * the other flows. Both parked fields are cleared before the answer runs.
     */
    private void callIapPurchaseSuccess(NativeCommand nativeCommand, Object[] originalProductInfo, String purchaseId) {
        JsCommand jsCmd = nativeCommand.getJsCommand();

        jsCmd.getParams().add(originalProductInfo[0]);
        jsCmd.getParams().add(originalProductInfo[1]);

        if(purchaseId != null)
        {
           jsCmd.getParams().add(purchaseId);
        }

        jsCmd.getParams().add(true);

        iapPurchaseCommand = null;
        this.originalProductInfo = null;
        executeCommand(jsCmd);
    }

    /**
     * The array argument shadows the field, so the ERR_IN_PROGRESS answer echoes the new request's
     * own [0] and [1] while the purchase in flight keeps its fields. Order is [0], [1], the id
     * when non-null, false, then the reason.
     */
    private void callIapPurchaseFailedWithError(NativeCommand nativeCommand, Object[] originalProductInfo, String errorMsg, boolean final_, String purchaseId) {
        JsCommand jsCmd = nativeCommand.getJsCommand();

        jsCmd.getParams().add(originalProductInfo[0]);
        jsCmd.getParams().add(originalProductInfo[1]);
        if(purchaseId != null)
        {
            jsCmd.getParams().add(purchaseId);
        }

        jsCmd.getParams().add(false);
        jsCmd.getParams().add(errorMsg);

        if (final_) {
            iapPurchaseCommand = null;
            this.originalProductInfo = null;
        }

        executeCommand(jsCmd);
    }

   private void executeCommand(JsCommand jsCommand) {
        ApiExecutor.getInstance().executeCommand(jsCommand);
   }



}
