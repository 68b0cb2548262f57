/*
 * Fetches a guest public key and signature, and marks the reply JSON with type "guest/create", the
 * same tag GuestGenerate uses. The request goes through the plain base builder.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
* =================================================================================================
* GUEST KEY
* =================================================================================================
*/
class GuestKey : SocialApi() {
    lateinit var response: GuestKeyResponse
    class GuestKeyResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var contentJson: JSONObject? = JSONObject()

        init {
            // This gate checks that both public_key and signature are present, not isSuccess. A
            // reply carrying both keys is therefore tagged even when error_code is nonzero.
            if (json!!.has("public_key") && json!!.has("signature")) {
                try {
                    // The assignment aliases json, so removing and re-adding type changes json
                    // itself.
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

    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.guestKeyPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = GuestKeyResponse(coreResponse)
    }
}
