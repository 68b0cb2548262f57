/*
 * Runnable that delivers a setup result to the SetupListener stored in holder.c, if one is
 * present.
 */
package app.iap.client;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClientImpl;

public class SetupFinishedTask implements Runnable {
    public final PurchaseClientImpl.o_2 holder;
    public final IapResult result;

    public SetupFinishedTask(PurchaseClientImpl.o_2 holder, IapResult result) {
        this.holder = holder;
        this.result = result;
    }

    @Override
    public void run() {
        // The read of holder.c and the callback both run while holding holder.a_4's monitor. A
        // listener that is null when the task runs is skipped.
        synchronized (this.holder.a_4) {
            SetupListener listener = this.holder.c;
            if (listener != null) {
                listener.onSetupFinished(this.result);
            }
        }

    }
}
