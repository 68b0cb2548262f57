/*
 * When run, passes the stored market result to the product-info listener, with null and 0.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

class SubscriptionProductInfoMarketFailedRunnable(
    private val listener: IAPV4.IAPV4ProductInfoListener,
    private val result: ResultAPI
) :
    Runnable {
    override fun run() {
        listener.onIAPV4ProductInfo(
            result,
            null, 0
        )
    }
}
