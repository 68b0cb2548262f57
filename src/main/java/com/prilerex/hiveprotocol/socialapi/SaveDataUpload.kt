/*
 * Uploads save data using whatever jsonData holds when buildRequest serializes it. The reply
 * exposes only the base error fields.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

/**
* =================================================================================================
* SAVE DATA UPLOAD
* =================================================================================================
*/
class SaveDataUpload : SocialApi() {
    lateinit var response: SaveDataUploadResponse
    class SaveDataUploadResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.saveDataUploadPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        // The lateinit `response` becomes readable only after this assignment.
        response = SaveDataUploadResponse(coreResponse)
    }
}
