/*
 * Reports that the IAP server returned no market data: when run, it logs an error and delivers a
 * RESPONSE_FAIL result coded IAPV4FailMarketConnect with no market list.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class MarketConnectNoResponseRunnable(private val listener: IAPV4.IAPV4MarketInfoListener) : Runnable {
    override fun run() {
        val message = "[HiveIAP] initialize : No response market data in IAP Server."
        LoggerImpl.e(message)
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4FailMarketConnect,
                message
            ), null
        )
    }
}
