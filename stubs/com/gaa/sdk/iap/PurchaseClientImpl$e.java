// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): holds the listener of a
// product query for app.iap.client.ProductDetailsResponseTask.
package com.gaa.sdk.iap;

import app.iap.client.ProductDetailsListener;

public class PurchaseClientImpl$e {
    public final ProductDetailsListener val$c;

    public PurchaseClientImpl$e(ProductDetailsListener listener) {
        this.val$c = listener;
    }
}
