/*
 * Runnable that hands a restore result and its receipt list to the listener; a null listener makes
 * run do nothing.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

import java.util.ArrayList

internal class RestoreFinishRunnable(
    val listener: IAPV4.IAPV4RestoreListener?,
    val result: ResultAPI,
    val receiptList: ArrayList<IAPV4.IAPV4Receipt>?
) : Runnable {
    override fun run() {
        if (listener != null) {
            listener.onIAPV4Restore(result, receiptList)
        }
    }
}
