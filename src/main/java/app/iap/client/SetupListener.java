/*
 * Callback notified with an IapResult when setup finishes, and separately when the service
 * disconnects.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;

public interface SetupListener {

    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
