/*
 * Logs in against the login API host with a platform uid and token alongside the current vid and
 * session key. The lateinit response is assigned only in onResponse, so it must not be read before
 * a reply arrives.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.device.Sha1SignedRequest
import util.json.addKey

class Login : Sha1SignedRequest() {

    lateinit var response: LoginResponse

    init {
        addKey(jsonData, RequestKey.KEY_country)
        addKey(jsonData, RequestKey.KEY_language)
        addKey(jsonData, RequestKey.KEY_vid)
        addKey(jsonData, RequestKey.KEY_sessionkey)
        addKey(jsonData, RequestKey.KEY_platform)
        addKey(jsonData, RequestKey.KEY_uid)
        addKey(jsonData, RequestKey.KEY_token)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.LoginApiHosts.loginPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = LoginResponse(coreResponse)
    }

    class LoginResponse(coreResponse: Response) : BlockResponse(coreResponse) {

        var vid: String = ""
        var sessionKey: String = ""
        var url: String = ""

        /**
         * Reads vid, sessionkey and url without checking isSuccess; absent keys leave empty
         * strings, and any exception becomes errorCode -1 with its text in errorMessage.
         */
        init {
            try {
                vid = json.optString("vid")
                sessionKey = json.optString("sessionkey")
                url = json.optString("url")

            } catch (ex: Exception) {
                Logger.logHiveProtocol(ex.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMessage = "[Exception] $ex"
            }
        }
    }
}
