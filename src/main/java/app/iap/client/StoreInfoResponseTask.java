/*
 * Runnable that reports a store info response to the StoreInfoListener kept in holder.val$b. run
 * passes holder.this$0 and the stored code to PurchaseClientImpl.k and hands the returned
 * IapResult and the info string to the listener.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClientImpl;
import com.gaa.sdk.iap.PurchaseClientImpl$g;

public class StoreInfoResponseTask implements Runnable {
    public final PurchaseClientImpl$g holder;
    public final int responseCode;
    public final String info;

    public StoreInfoResponseTask(PurchaseClientImpl$g holder, int responseCode, String info) {
        this.holder = holder;
        this.responseCode = responseCode;
        this.info = info;
    }

    @Override
    public void run() {
        StoreInfoListener listener = this.holder.val$b;
        // The outer client comes from holder.this$0, not from a field of this task.
        IapResult result = PurchaseClientImpl.k(this.holder.this$0, this.responseCode);
        listener.onStoreInfoResponse(result, this.info);
    }
}
