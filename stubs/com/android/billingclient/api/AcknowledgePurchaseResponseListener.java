/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), written for this app: the real
 * client only answers BILLING_UNAVAILABLE where no Play Store runs. See README.md.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
