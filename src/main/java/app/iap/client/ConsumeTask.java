/*
 * Runnable that reports a consume outcome to a ConsumeListener when run. The constructor captures
 * the client, listener, raw response code and purchase; run passes the client and code to
 * PurchaseClientImpl.k and gives the returned IapResult, with the purchase, to onConsumeResponse.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClientImpl;
import com.gaa.sdk.iap.PurchaseData;

public class ConsumeTask implements Runnable {
    public final PurchaseClientImpl client;
    public final ConsumeListener listener;
    public final int responseCode;
    public final PurchaseData purchase;

    /**
     * Constructor.
     *
     * @param client PurchaseClientImpl obj.
     * @param listener ConsumeListener.
     * @param responseCode responseCode.
     * @param purchaseData PurchaseData.
     */
    public ConsumeTask(PurchaseClientImpl client, ConsumeListener listener, int responseCode, PurchaseData purchaseData) {
        this.client = client;
        this.listener = listener;
        this.responseCode = responseCode;
        this.purchase = purchaseData;
    }

    @Override
    public void run() {
        // The result is built only when the task runs, from the code stored at construction.
        IapResult result = PurchaseClientImpl.k(this.client, this.responseCode);
        this.listener.onConsumeResponse(result, this.purchase);
    }
}
