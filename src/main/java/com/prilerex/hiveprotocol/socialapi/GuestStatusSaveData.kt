/*
 * Posts to the guest status path with the base JSON body and keeps the reply. The only parsed
 * fields are error_code and error_msg from SocialApiResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

/**
* =================================================================================================
* GUEST STATUS SAVE DATA
* =================================================================================================
*/
class GuestStatusSaveData : SocialApi() {
    lateinit var response: GuestStatusSaveDataResponse
    class GuestStatusSaveDataResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
    }
    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.guestStatusPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        // Because `response` is lateinit, it can only be read after this has run for a reply.
        response = GuestStatusSaveDataResponse(coreResponse)
    }
}
