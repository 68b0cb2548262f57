/*
 * Callback that receives an IapResult together with a list of purchases.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import java.util.List;

public interface PurchasesResponseListener {

    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
