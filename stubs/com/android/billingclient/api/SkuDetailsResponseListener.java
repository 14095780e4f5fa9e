/*
 * Stand-in for Play Billing 2.x's SkuDetailsResponseListener (com.android.billingclient.api), which
 * no registry serves at the API this app calls. Told the result of BillingClient.querySkuDetailsAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
