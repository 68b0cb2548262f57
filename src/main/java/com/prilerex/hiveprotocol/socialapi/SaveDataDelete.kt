/*
 * Deletes save data by posting the base JSON body to its path. The reply wrapper adds nothing
 * beyond errorCode, errorMessage and isSuccess.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

/**
* =================================================================================================
* SAVE DATA DELETE
* =================================================================================================
*/
class SaveDataDelete : SocialApi() {
    lateinit var response: SaveDataDeleteResponse
    class SaveDataDeleteResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.saveDataDeletePath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        // `response` is lateinit and is assigned only here, once the reply has come back.
        response = SaveDataDeleteResponse(coreResponse)
    }
}
