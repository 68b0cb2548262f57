/*
 * Calls the guest-generate path through the typed builder and tags a successful reply JSON with
 * type "guest/create". The request type decides whether SocialApi.buildRequestWithType sends a
 * plain or an RSA-encrypted body.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
* =================================================================================================
* GUEST GENERATE
* =================================================================================================
*/
class GuestGenerate : SocialApi() {
    lateinit var response: GuestGenerateResponse
    class GuestGenerateResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Stays an empty object unless the reply succeeds. On success it becomes json itself, not
         * a copy, so the type change below is visible through json as well.
         */
        var contentJson: JSONObject? = JSONObject()

        init {
            if (isSuccess) {
                try {
                    contentJson = json
                    if (contentJson!!.has("type")) {
                        contentJson!!.remove("type")
                    }
                    contentJson!!.put("type", "guest/create")
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }

    /**
     * The URL is set before delegating because the base builder only fills headers and body.
     * additionalData is passed along but not read there.
     */
    override fun buildRequestWithType(requestType: Int, additionalData: String): Request {
        request.url = EndpointResolver.UserHosts.guestGeneratePath
        return super.buildRequestWithType(requestType, additionalData)
    }

    override fun onResponse(coreResponse: Response) {
        response = GuestGenerateResponse(coreResponse)
    }
}
