/*
 * Posts the social connect call to its path through the base builder. The reply carries only the
 * parsed error_code and error_msg fields.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

/**
* =================================================================================================
* SOCIAL CONNECT
* =================================================================================================
*/
class SocialConnect : SocialApi() {
    lateinit var response: SocialConnectResponse
    class SocialConnectResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
    }
    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.socialConnectPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        // `response` is lateinit, so it must not be read until this has stored the wrapped reply.
        response = SocialConnectResponse(coreResponse)
    }
}
