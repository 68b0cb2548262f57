/*
 * Callback that receives a consume outcome as an IapResult with its purchase.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

public interface ConsumeListener {

    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
