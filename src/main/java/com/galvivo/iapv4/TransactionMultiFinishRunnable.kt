/*
 * Runnable that passes resultList and marketPidList to the listener together in a single call;
 * when the listener is null, nothing is reported.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

import java.util.ArrayList

internal class TransactionMultiFinishRunnable(
    val listener: IAPV4.IAPV4TransactionMultiFinishListener?,
    val resultList: ArrayList<ResultAPI>,
    val marketPidList: ArrayList<String>
) : Runnable {
    override fun run() {
        if (listener != null) {
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
        }
    }
}
