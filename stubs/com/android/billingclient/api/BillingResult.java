/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), written for this app: the real
 * client only answers BILLING_UNAVAILABLE where no Play Store runs. See README.md.
 */
package com.android.billingclient.api;

/** A store answer: a BillingClient.BillingResponseCode and a message. */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
