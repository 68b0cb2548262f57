package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.ResultAPI

class GetSessionCallback(private val callback: ((ResultAPI, GetSession, String, String) -> Unit)) : Function1<GetSession, Unit> {
    override fun invoke(request: GetSession) {
        // Session key and member session come straight from the response, as they are.
        val resultAPI = AuthV4Network.toResultAPI(request.response)
        val sessionKey = request.response.sessionKey
        val sessionSecret = request.response.member
        callback.invoke(resultAPI, request, sessionKey, sessionSecret)
    }
}
