/*
 * Sends the device-registered call to its path and keeps the parsed reply. Headers, the JSON body
 * and the error fields all come from the shared SocialApi base.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

/**
* =================================================================================================
* DEVICE REGISTERED
* =================================================================================================
*/
class DeviceRegistered : SocialApi() {
    lateinit var response: DeviceRegisteredResponse
    class DeviceRegisteredResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.deviceRegisteredPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        // `response` is lateinit, so reading it before a reply has arrived throws instead of
        // returning a default.
        response = DeviceRegisteredResponse(coreResponse)
    }
}
