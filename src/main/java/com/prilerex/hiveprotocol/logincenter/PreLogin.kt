/*
 * Asks the login API host which vid, platform and uid apply before logging in. No request keys are
 * registered here, and PreLoginResponse fills its fields only when the block response succeeded.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import app.endpoint.EndpointResolver
import app.net.device.Sha1SignedRequest

class PreLogin : Sha1SignedRequest() {

    lateinit var response: PreLoginResponse

    override fun buildRequest(): Request {
        request.url = EndpointResolver.LoginApiHosts.preLoginPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = PreLoginResponse(coreResponse)
    }

    class PreLoginResponse(coreResponse: Response) : BlockResponse(coreResponse) {

        var vid: String = ""
        var platform: String = ""
        var uid: String = ""

        init {
            // On failure all three fields stay empty strings, so check isSuccess rather than
            // testing for blanks.
            if (isSuccess) {
                try {
                    vid = json.optString("vid")
                    platform = json.optString("platform")
                    uid = json.optString("uid")

                } catch (ex: Exception) {
                    Logger.logHiveProtocol(ex.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMessage = "[Exception] $ex"
                }
            }
        }
    }
}
