/*
 * Runnable that reports a finished transaction's result together with its marketPid to the
 * listener, skipping the call when the listener is null.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

internal class TransactionFinishRunnable(
    val listener: IAPV4.IAPV4TransactionFinishListener?,
    val result: ResultAPI,
    val marketPid: String
) : Runnable {
    override fun run() {
        if (listener != null) {
            listener.onIAPV4TransactionFinish(result, marketPid)
        }
    }
}
