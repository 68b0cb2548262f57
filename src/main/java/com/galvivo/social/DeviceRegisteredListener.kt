/*
 * Forwards a device registration response to an AsyncRequestListener as JSON. A failed result is
 * replaced with a SocialHIVENetworkErrorDeviceRegistered code, and the response JSON is passed on
 * in both cases.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.galvivo.ResultAPI
import com.galvivo.SocialHive.AsyncRequestListener


class DeviceRegisteredListener(private val listener: AsyncRequestListener) : Function2<ResultAPI, DeviceRegistered, Unit> {
    override fun invoke(resultApi: ResultAPI, device: DeviceRegistered) {
        var rlt = resultApi
        var json = device.response

        if (!resultApi.isSuccess) {
            rlt = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorDeviceRegistered, "")
            json = device.response
        }

        listener.onComplete(rlt, json.json)
    }
}
