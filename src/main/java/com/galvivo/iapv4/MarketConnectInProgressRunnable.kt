/*
 * Reports that a market connection is already underway: when run, it logs an error and gives the
 * listener an IN_PROGRESS result coded IAPV4InProgressMarketConnect with no market list.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class MarketConnectInProgressRunnable(private val listener: IAPV4.IAPV4MarketInfoListener) : Runnable {
    override fun run() {
        val message = "[HiveIAP] initialize : Already market connect in progress"
        LoggerImpl.e(message)
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressMarketConnect,
                message
            ), null
        )
    }
}
