/*
 * Runnable that forwards a purchases query result to the PurchasesResponseListener that holder
 * stores in val$b. The listener is looked up only when run executes.
 */
package app.iap.client;

import com.gaa.sdk.iap.PurchaseClientImpl$c;
import com.gaa.sdk.iap.PurchaseData;

public class PurchasesResponseTask implements Runnable {
    public final PurchaseClientImpl$c holder;

    public final PurchaseData.a result;

    public PurchasesResponseTask(PurchaseClientImpl$c holder, PurchaseData.a result) {
        this.holder = holder;
        this.result = result;
    }

    @Override
    public void run() {
        PurchasesResponseListener listener = this.holder.val$b;
        // result.b goes in as the IapResult and result.a as the purchase list.
        listener.onPurchasesResponse(this.result.b, this.result.a);
    }
}
