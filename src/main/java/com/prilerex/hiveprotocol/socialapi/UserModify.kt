/*
 * Requests UserHosts.modifyInfoPath with KEY_comment in its JSON body and keeps the reply as a
 * UserModifyResponse with no extra parsing.
 */
package com.prilerex.hiveprotocol.socialapi

import app.endpoint.EndpointResolver.UserHosts
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.util.addKey

class UserModify : SocialApi() {
    /**
     * This runs in the constructor, so the key is handed to addKey before buildRequest runs.
     */
    init {
        jsonBody.addKey(RequestKey.KEY_comment)
    }

    override fun buildRequest(): Request {
        request.url = UserHosts.modifyInfoPath
        return super.buildRequest()
    }

    lateinit var response: UserModifyResponse

    override fun onResponse(coreResponse: Response) {
        response = UserModifyResponse(coreResponse)
    }

    class UserModifyResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
