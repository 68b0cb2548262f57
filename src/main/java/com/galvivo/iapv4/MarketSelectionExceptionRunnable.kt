/*
 * Reports a failed market selection to the listener as RESPONSE_FAIL with IAPV4CancelMarketSelect
 * and no market list, putting the exception's string form, or "null", into the message.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

internal class MarketSelectionExceptionRunnable(
    val listener: IAPV4.IAPV4MarketInfoListener,
    val e: Exception?
) : Runnable {
    override fun run() {
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.IAPV4CancelMarketSelect,
                "[HiveIAP] showPayment scheme fail: $e"
            ), null
        )
    }
}
