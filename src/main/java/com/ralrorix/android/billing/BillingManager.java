package com.ralrorix.android.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.ralrorix.android.activity.PurchaseActivity;
import com.ralrorix.android.utils.EventHelper;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.ToastHelper;

import java.util.Collections;
import java.util.List;

/**
 * Google Play Billing for PurchaseActivity: connects to the billing service, starts the purchase
 * flow of a subscription product, and hands each completed purchase to
 * PurchaseActivity.sendPurchaseDataToServer, which reports it to the server and acknowledges it.
 * Premium itself only ever comes from the server's answer.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = BillingManager.class.getSimpleName();

    private final Activity mActivity;
    private final BillingClient mBillingClient;
    private boolean mIsServiceConnected = false;

    public BillingManager(Activity activity) {
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        startServiceConnection(null);
    }

    /** Connects to the billing service, then runs onConnected (when given). */
    private void startServiceConnection(final Runnable onConnected) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.d(TAG, "Setup finished: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable request) {
        if (mIsServiceConnected) {
            request.run();
        } else {
            startServiceConnection(request);
        }
    }

    /**
     * Looks up the subscription productId on Google Play and launches its purchase flow; the
     * outcome arrives in onPurchasesUpdated.
     */
    public void startPurchaseFlow(final String productId) {
        executeServiceRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(productId))
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();
                    mBillingClient.launchBillingFlow(mActivity, flowParams);
                } else {
                    Logger.d(TAG, "No product " + productId + ": " + billingResult.getResponseCode());
                    ToastHelper.showLong(mActivity, "This plan is not available on Google Play right now");
                }
            });
        });
    }

    /**
     * Completed purchases go to the server through PurchaseActivity; pending ones wait until Google
     * Play completes them. Anything else ends the flow without a purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    ((PurchaseActivity) mActivity).sendPurchaseDataToServer(purchase, mBillingClient);
                } else {
                    Logger.d(TAG, "Purchase pending: " + purchase.getSku());
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.d(TAG, "Purchase cancelled by the user");
        } else {
            EventHelper.logFBEvent("RALRORIX_PREMIUM_PAYMENT_FAILED", "GPAY | " + responseCode);
            Logger.d(TAG, "Purchase flow ended: " + responseCode + " " + billingResult.getDebugMessage());
        }
    }

    /** Ends the connection to the billing service (the screen is going away). */
    public void destroy() {
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mIsServiceConnected = false;
    }
}
