/*
 * Stand-in for Play Billing 2.x's SkuDetails (com.android.billingclient.api), which no registry
 * serves at the API this app calls. A product's details, read from its JSON as the store sends it.
 * The stand-in's SKU queries return none, so the app only ever sees one it made itself.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    /** One of BillingClient.SkuType. */
    public String getType() {
        return parsedJson.optString("type");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
