/*
 * Sends the guest login through the typed builder, where request type 1 RSA-encrypts the body with
 * the public_key held in jsonData. A successful reply JSON is tagged with type "guest/auth",
 * unlike the "guest/create" tag the generate and key calls use.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
* =================================================================================================
* GUEST LOGIN
* =================================================================================================
*/
class GuestLogin : SocialApi() {
    lateinit var response: GuestLoginResponse
    class GuestLoginResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Remains an empty object on failure. On success it is the same object as json, so the
         * type rewrite also alters json.
         */
        var contentJson: JSONObject? = JSONObject()

        init {
            if (isSuccess) {
                try {
                    contentJson = json
                    if (contentJson!!.has("type")) {
                        contentJson!!.remove("type")
                    }
                    contentJson!!.put("type", "guest/auth")
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }


    /**
     * Only the URL is fixed here. Body encoding depends on requestType in
     * SocialApi.buildRequestWithType, which ignores additionalData.
     */
    override fun buildRequestWithType(requestType: Int, additionalData: String): Request {
        request.url = EndpointResolver.UserHosts.guestLoginPath
        return super.buildRequestWithType(requestType, additionalData)
    }

    override fun onResponse(coreResponse: Response) {
        response = GuestLoginResponse(coreResponse)
    }
}
