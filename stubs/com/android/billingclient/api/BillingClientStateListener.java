/*
 * Stand-in for Play Billing 2.x's BillingClientStateListener (com.android.billingclient.api), which
 * no registry serves at the API this app calls. Told when BillingClient.startConnection is done.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
