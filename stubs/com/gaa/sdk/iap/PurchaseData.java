// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): one purchase, its JSON as the
// store signed it and the signature. Members as the project's code calls them.
package com.gaa.sdk.iap;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    /** the original JSON */
    public final String a_4;
    /** the signature */
    public final String c;
    private final JSONObject json;

    public PurchaseData(String originalJson, String signature) throws JSONException {
        this.a_4 = originalJson;
        this.c = signature;
        this.json = new JSONObject(originalJson);
    }

    /** productId */
    public String a() {
        return getProductId();
    }

    public String getOriginalJson() {
        return a_4;
    }

    public String getSignature() {
        return c;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getAcknowledgeState() {
        return json.optInt("acknowledgeState");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getBillingKey() {
        return json.optString("billingKey");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public int getRecurringState() {
        return json.optInt("recurringState");
    }

    @Override
    public String toString() {
        return "PurchaseData: " + a_4;
    }

    /** A purchases query's answer: the purchases and the result. */
    public static class a {
        public final List<PurchaseData> a;
        public final IapResult b;

        public a(IapResult result, List<PurchaseData> purchases) {
            this.a = purchases;
            this.b = result;
        }
    }
}
