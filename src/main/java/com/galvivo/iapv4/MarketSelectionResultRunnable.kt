/*
 * Delivers a market-selection result to the listener, passing marketIds only on success and null
 * otherwise, so a failure never carries a list.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

import java.util.ArrayList

internal class MarketSelectionResultRunnable(
    val result: ResultAPI,
    val listener: IAPV4.IAPV4MarketInfoListener,
    val marketIds: ArrayList<IAPV4.IAPV4Type>?
) : Runnable {
    override fun run() {
        if (result.isSuccess) {
            listener.onIAPV4MarketInfo(result, marketIds)
        } else {
            listener.onIAPV4MarketInfo(result, null)
        }
    }
}
