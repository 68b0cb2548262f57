// Stand-in for the Play Billing library (3.x shape), called members only. It takes no payment:
// setup succeeds, SKU queries list each SKU asked for with no price, purchase queries are OK and
// empty, the billing flow answers BILLING_UNAVAILABLE, consume/acknowledge ITEM_NOT_OWNED.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return json.optString("productId");
    }
}
