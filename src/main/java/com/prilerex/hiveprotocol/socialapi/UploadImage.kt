/*
 * Posts to UserHosts.imageUploadPath through the SocialApi base and keeps the reply as an
 * UploadImageResponse with no extra parsing.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver.UserHosts
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class UploadImage : SocialApi() {
    override fun buildRequest(): Request {
        request.url = UserHosts.imageUploadPath
        return super.buildRequest()
    }

    /**
     * Set only by onResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: UploadImageResponse

    override fun onResponse(coreResponse: Response) {
        response = UploadImageResponse(coreResponse)
    }

    class UploadImageResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
