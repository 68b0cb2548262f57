/*
 * Runnable that hands a purchase result and its receipt to the listener, doing nothing when the
 * listener is null.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

internal class PurchaseFinishRunnable(
    val listener: IAPV4.IAPV4PurchaseListener?,
    val result: ResultAPI,
    val receipt: IAPV4.IAPV4Receipt?
) : Runnable {
    override fun run() {
        if (listener != null) {
            listener.onIAPV4Purchase(result, receipt)
        }
    }
}
