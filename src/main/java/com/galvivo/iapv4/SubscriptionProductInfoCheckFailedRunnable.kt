/*
 * When run, passes the stored parameter-check result to the listener, with null and 0 as the other
 * arguments.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

class SubscriptionProductInfoCheckFailedRunnable(
    private val listener: IAPV4.IAPV4ProductInfoListener,
    private val checkParamResult: ResultAPI
) :
    Runnable {
    override fun run() {
        listener.onIAPV4ProductInfo(
            checkParamResult,
            null, 0
        )
    }
}
