// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): one product as the store
// lists it, held as JSON. Members as the project's code calls them.
package com.gaa.sdk.iap;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {
    /** the original JSON */
    public final String a;
    public final JSONObject b;

    public ProductDetail(String json) throws JSONException {
        this.a = json;
        this.b = new JSONObject(json);
    }

    /** productId */
    public String a() {
        return getProductId();
    }

    public String getProductId() {
        return b.optString("productId");
    }

    public String getType() {
        return b.optString("type");
    }

    public String getPrice() {
        return b.optString("price");
    }

    @Override
    public String toString() {
        return "ProductDetail: " + a;
    }

    /** A product query's answer: the products and the result. */
    public static class a {
        public final List<ProductDetail> a;
        public final IapResult b;

        public a(IapResult result, List<ProductDetail> details) {
            this.a = details;
            this.b = result;
        }
    }
}
