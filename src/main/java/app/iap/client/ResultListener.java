/*
 * Callback that receives a single IapResult when an operation completes.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;

public interface ResultListener {
    void onResponse(IapResult iapResult);
}
