/*
 * Parses one purchase's JSON text once, when constructed, and keeps the raw text for toString. The
 * getters return the three fields read from it.
 */
package de.galtevel.module.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it, read from its JSON purchase data.
 */
public class Purchase {

    private final String originalJson;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        // A text that is not a JSON object makes the constructor throw JSONException, while
        // optString gives "" for an absent key, so the getters return empty strings rather than
        // null.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
