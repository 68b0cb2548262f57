/*
 * Reports to the listener a RESPONSE_FAIL with IAPV4CancelMarketSelect and no market list, with a
 * message saying the payment scheme is null.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

internal class MarketSelectionNullRunnable(val listener: IAPV4.IAPV4MarketInfoListener) : Runnable {
    override fun run() {
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4CancelMarketSelect,
                "[HiveIAP] showPayment scheme is null"
            ), null
        )
    }
}
