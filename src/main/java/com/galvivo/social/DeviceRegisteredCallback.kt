/*
 * Adapts a DeviceRegistered handler into the given two-argument callback, passing a ResultAPI
 * converted from its response alongside the object itself.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.galvivo.ResultAPI

internal class DeviceRegisteredCallback(
        private val callback: ((ResultAPI, DeviceRegistered) -> Unit)
    )
    : Function1<DeviceRegistered, Unit> {

    override fun invoke(it: DeviceRegistered) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
