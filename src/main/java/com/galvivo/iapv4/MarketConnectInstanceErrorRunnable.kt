/*
 * When run, logs the given market failure as a warning and passes that same result to the listener
 * with no market list.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class MarketConnectInstanceErrorRunnable(
    private val consumableResultApi: ResultAPI,
    private val listener: IAPV4.IAPV4MarketInfoListener
) : Runnable {
    override fun run() {
        LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error $consumableResultApi")
        listener.onIAPV4MarketInfo(consumableResultApi, null)
    }
}
