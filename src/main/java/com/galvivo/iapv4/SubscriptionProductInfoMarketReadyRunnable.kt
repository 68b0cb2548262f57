/*
 * When run, asks the market stored under selectedMarket for subscription product info for the
 * listener.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4

class SubscriptionProductInfoMarketReadyRunnable(private val listener: IAPV4.IAPV4ProductInfoListener) :
    Runnable {
    override fun run() {
        (IAPV4Impl.markets[IAPV4Impl.selectedMarket] as BaseMarketAPI).getSubscriptionProductInfo(listener)
    }
}
