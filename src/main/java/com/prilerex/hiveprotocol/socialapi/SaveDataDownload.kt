/*
 * Downloads save data through the plain base builder. The reply wrapper parses only error_code and
 * error_msg, leaving any payload to JsonResponse.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

/**
* =================================================================================================
* SAVE DATA DOWLOAD
* =================================================================================================
*/
class SaveDataDownload : SocialApi() {
    lateinit var response: SaveDataDownloadResponse
    class SaveDataDownloadResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.saveDataDownloadPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        // Until this runs, `response` is unset and reading it throws.
        response = SaveDataDownloadResponse(coreResponse)
    }
}
