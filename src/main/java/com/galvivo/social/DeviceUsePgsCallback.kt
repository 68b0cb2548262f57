/*
 * Receives a finished DeviceUsePgs request and forwards it to the wrapped callback, together with
 * a ResultAPI that HiveGraph derives from it.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs
import com.galvivo.ResultAPI

/**
 * Callback Wrapper
 */
class DeviceUsePgsCallback(
    val callback: (ResultAPI, DeviceUsePgs, Boolean, Int) -> Unit
) : (DeviceUsePgs) -> Unit {
    override fun invoke(it: DeviceUsePgs) {
        // Also passes the response's usePgs and maxRetryPgs values as separate arguments.
        callback.invoke(
            HiveGraph.toResultAPI(it.response),
            it,
            it.response.usePgs,
            it.response.maxRetryPgs
        )
    }
}
