/*
 * Stand-in for Play Billing 2.x's PurchasesUpdatedListener (com.android.billingclient.api), which
 * no registry serves at the API this app calls. Told how a purchase flow ended; the stand-in's flows
 * end without a purchase (purchases is null).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
