// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): holds the listener of a
// purchases query for app.iap.client.PurchasesResponseTask.
package com.gaa.sdk.iap;

import app.iap.client.PurchasesResponseListener;

public class PurchaseClientImpl$c {
    public final PurchasesResponseListener val$b;

    public PurchaseClientImpl$c(PurchasesResponseListener listener) {
        this.val$b = listener;
    }
}
