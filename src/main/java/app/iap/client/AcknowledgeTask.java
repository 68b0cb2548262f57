/*
 * Runnable that delivers an acknowledge outcome to an AcknowledgeListener once it is run. The
 * constructor captures the client, listener, raw response code and purchase; run passes the client
 * and code to PurchaseClientImpl.k and hands what it returns, with the captured purchase, to the
 * listener.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClientImpl;
import com.gaa.sdk.iap.PurchaseData;

public class AcknowledgeTask implements Runnable {
    public final PurchaseClientImpl client;
    public final AcknowledgeListener listener;
    public final int responseCode;
    public final PurchaseData purchase;

    /**
     * the constructor.
     * @param client PurchaseClientImpl.
     * @param listener AcknowledgeListener.
     * @param responseCode responseCode.
     * @param purchaseData purchase data.
     */
    public AcknowledgeTask(PurchaseClientImpl client, AcknowledgeListener listener, int responseCode, PurchaseData purchaseData) {
        this.client = client;
        this.listener = listener;
        this.responseCode = responseCode;
        this.purchase = purchaseData;
    }

    @Override
    public void run() {
        // The code is turned into a result only here, when the task runs, not when it is built.
        IapResult result = PurchaseClientImpl.k(this.client, this.responseCode);
        this.listener.onAcknowledgeResponse(result, this.purchase);
    }
}
