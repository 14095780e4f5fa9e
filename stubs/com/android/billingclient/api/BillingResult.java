/*
 * Stand-in for Play Billing 2.x's BillingResult (com.android.billingclient.api), which no registry
 * serves at the API this app calls (only 4.0.0+ is served). A response code
 * (BillingClient.BillingResponseCode) with a debug message.
 */
package com.android.billingclient.api;

public final class BillingResult {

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
