// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): holds the client and the
// listener of a store info call for app.iap.client.StoreInfoResponseTask.
package com.gaa.sdk.iap;

import app.iap.client.StoreInfoListener;

public class PurchaseClientImpl$g {
    public final PurchaseClientImpl this$0;
    public final StoreInfoListener val$b;

    public PurchaseClientImpl$g(PurchaseClientImpl client, StoreInfoListener listener) {
        this.this$0 = client;
        this.val$b = listener;
    }
}
