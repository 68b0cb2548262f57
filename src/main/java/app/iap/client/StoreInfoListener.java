/*
 * Callback that receives an IapResult together with the store info string.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;

public interface StoreInfoListener {
    void onStoreInfoResponse(IapResult iapResult, String storeInfo);
}
