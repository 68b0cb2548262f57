/*
 * Posts to UserHosts.wallWritePath through the SocialApi base and stores the reply as a
 * WallWriteResponse without further parsing.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver.UserHosts
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class WallWrite : SocialApi() {
    override fun buildRequest(): Request {
        request.url = UserHosts.wallWritePath
        return super.buildRequest()
    }

    /**
     * Assigned only in onResponse; accessing it earlier throws.
     */
    lateinit var response: WallWriteResponse

    override fun onResponse(coreResponse: Response) {
        response = WallWriteResponse(coreResponse)
    }

    class WallWriteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
