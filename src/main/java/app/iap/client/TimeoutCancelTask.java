/*
 * Runnable meant to run after a delay to stop a slow Future. If the future is still pending, run
 * cancels it with interruption, logs a warning and then calls the optional timeout action.
 */
package app.iap.client;

import com.gaa.sdk.iap.PurchaseClientImpl;

import java.util.concurrent.Future;

public class TimeoutCancelTask implements Runnable {
    public final Future future;
    public final Runnable timeoutAction;

    public TimeoutCancelTask(PurchaseClientImpl client, Future future, Runnable timeoutAction) {
        this.future = future;
        this.timeoutAction = timeoutAction;
    }

    /**
     * Cancels the future if it is still running and then runs the timeout action.
     */
    @Override
    public void run() {
        // A future that already completed or was cancelled is left alone. In that case no warning
        // is logged and the timeout action does not run.
        if (!this.future.isDone() && !this.future.isCancelled()) {
            // Passing true lets cancel interrupt the thread if the task is already running.
            this.future.cancel(true);
            LogUtils.logWarning("PurchaseClientImpl", "Async task is taking too long, cancel it!");
            Runnable runnable = this.timeoutAction;
            // A null timeoutAction is allowed, and then only the cancel and the log happen.
            if (null != runnable) {
                runnable.run();
            }
        }
    }
}
