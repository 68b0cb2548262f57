/*
 * Tells the listener that initialization must come first: when run, it logs an error and delivers
 * a NEED_INITIALIZE result coded IAPV4NotInitialize with no market list.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class MarketConnectNeedAuthRunnable(private val listener: IAPV4.IAPV4MarketInfoListener) : Runnable {
    override fun run() {
        val message = "[HiveIAP] initialize : need auth initialize"
        LoggerImpl.e(message)
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.IAPV4NotInitialize,
                message
            ), null
        )
    }
}
