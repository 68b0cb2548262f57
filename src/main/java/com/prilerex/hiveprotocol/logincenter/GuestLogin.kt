/*
 * Starts a guest session on the login API host. The keys are registered at construction,
 * buildRequest sets the guest login path, and onResponse stores a GuestLoginResponse holding the
 * returned vid and session key.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.device.Sha1SignedRequest
import util.json.addKey

class GuestLogin : Sha1SignedRequest() {

    lateinit var response: GuestLoginResponse

    init {
        addKey(jsonData, RequestKey.KEY_country)
        addKey(jsonData, RequestKey.KEY_language)
        addKey(jsonData, RequestKey.KEY_vid)
        addKey(jsonData, RequestKey.KEY_sessionkey)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.LoginApiHosts.guestLoginPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse(coreResponse: Response) : BlockResponse(coreResponse) {

        var vid: String = ""
        var sessionKey: String = ""

        /**
         * Runs whether or not isSuccess holds; optString yields an empty string for a missing key,
         * so a failed reply normally leaves both fields empty, and an exception is logged and
         * turned into errorCode -1.
         */
        init {
            try {
                vid = json.optString("vid")
                sessionKey = json.optString("sessionkey")

            } catch (ex: Exception) {
                Logger.logHiveProtocol(ex.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMessage = "[Exception] $ex"
            }
        }
    }
}
