/*
 * Bridges market connection to product lookup. A successful market answer posts a task that asks
 * the selected market for product info. A failure posts one that forwards the result to the
 * product-info listener.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class ProductInfoMarketInfoListener(
    private val handler: Handler,
    private val listener: IAPV4.IAPV4ProductInfoListener
) :
    IAPV4.IAPV4MarketInfoListener {
    override fun onIAPV4MarketInfo(result: ResultAPI, list: ArrayList<IAPV4.IAPV4Type>?) {
        if (result.isSuccess) {
            handler.post(ProductInfoMarketReadyRunnable(listener))
        } else {
            LoggerImpl.e("[HiveIAP] getProductInfo showPayment failed")
            handler.post(ProductInfoMarketFailedRunnable(listener, result))
        }
    }
}
