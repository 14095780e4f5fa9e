/*
 * Stand-in for Google Play's in-app billing service (the service side of the IInAppBillingService
 * AIDL, v3, that SettingActivity binds with "com.android.vending.billing.InAppBillingService.BIND"
 * in package com.android.vending). There is no store behind it and the account has bought
 * nothing: it answers "unpaid". Billing is supported, purchase lists and history are empty (OK
 * with no items), no product exists (no SKU details, no buy intent: ITEM_UNAVAILABLE), and there
 * is nothing to consume (ITEM_NOT_OWNED). Under Robolectric a test binds it with
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    /** The response codes of billing API v3. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** v3 to v9 of the API, for one-time products and subscriptions. */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && apiVersion <= 9 && ("inapp".equals(type) || "subs".equals(type))
                ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    /** The store lists no product, so no details come back. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = response(isBillingSupported(apiVersion, packageName, type));
        result.putStringArrayList("DETAILS_LIST", new ArrayList<>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    /** The account owns nothing: OK with empty item, data and signature lists and no continuation. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return purchaseLists(isBillingSupported(apiVersion, packageName, type));
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return purchaseLists(isBillingSupported(apiVersion, packageName, type));
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    private static Bundle purchaseLists(int responseCode) {
        Bundle result = response(responseCode);
        if (responseCode == RESULT_OK) {
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        }
        return result;
    }

    private static Bundle response(int responseCode) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", responseCode);
        return result;
    }
}
