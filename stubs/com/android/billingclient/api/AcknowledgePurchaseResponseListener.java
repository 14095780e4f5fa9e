/*
 * Stand-in for Play Billing 2.x's AcknowledgePurchaseResponseListener
 * (com.android.billingclient.api), which no registry serves at the API this app calls. Told the
 * result of BillingClient.acknowledgePurchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
