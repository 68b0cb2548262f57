/*
 * Requests policy information for a player from the AuthV4 policy path, sending the app id, player
 * id, policy type and country. The base class encrypts and verifies the exchange. On success,
 * GetPolicyResponse copies idp_user_id, is_policy and url from the data object.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Response
import support.extensions.addKey

class GetPolicy : AuthV4() {
    class GetPolicyResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * These keep their empty or false defaults when the call fails or data is missing, and
         * optString and optBoolean likewise give empty and false for absent keys.
         */
        var idpUserId = ""
        var url = ""
        var isPolicy = false

        init {
            if (isSuccess) {
                try {
                    val dataObject = contentJSONObject.optJSONObject("data")

                    if (dataObject != null) {
                        val playerId = dataObject.optString("player_id")
                        idpUserId = dataObject.optString("idp_user_id")
                        isPolicy = dataObject.optBoolean("is_policy")
                        url = dataObject.optString("url")
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    // A read error becomes failure, so isSuccess reports false.
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.addKey(RequestKey.KEY_appid)
        jsonBody.addKey(RequestKey.KEY_player_id)
        jsonBody.addKey(RequestKey.KEY_policy_type)
        jsonBody.addKey(RequestKey.KEY_hive_country)
    }

    lateinit var response: GetPolicyResponse

    override fun buildRequest(): com.prilerex.hivecore.Request {
        request.url = EndpointResolver.AuthHosts.playerPolicyPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: com.prilerex.hivecore.Response) {
        response = GetPolicyResponse(coreResponse)
    }
}
