/*
 * Ends the session named by vid and sessionkey on the login API host. onResponse constructs a
 * LogoutResponse but keeps no reference to it, so this class exposes no parsed result.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.device.Sha1SignedRequest
import util.json.addKey

class Logout : Sha1SignedRequest() {

    init {
        addKey(jsonData, RequestKey.KEY_vid)
        addKey(jsonData, RequestKey.KEY_sessionkey)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.LoginApiHosts.logoutPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        LogoutResponse(coreResponse)
    }

    class LogoutResponse(coreResponse: Response) : BlockResponse(coreResponse)
}
