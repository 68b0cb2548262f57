/*
 * Callback that receives an IapResult and a list of updated purchases.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
