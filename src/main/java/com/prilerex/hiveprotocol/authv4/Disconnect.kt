/*
 * Sends player and identity-provider ids to the AuthV4 disconnect path, using the base class's
 * signed and encrypted exchange. The reply carries only the base result fields.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import support.extensions.addKey

class Disconnect : AuthV4() {
    class DisconnectResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    init {
        jsonBody.addKey(RequestKey.KEY_appid)
        jsonBody.addKey(RequestKey.KEY_did)
        jsonBody.addKey(RequestKey.KEY_sdk_version)
        jsonBody.addKey(RequestKey.KEY_os_version)
        jsonBody.addKey(RequestKey.KEY_os_api_level)
        jsonBody.addKey(RequestKey.KEY_os)
        jsonBody.addKey(RequestKey.KEY_device_model)
        jsonBody.addKey(RequestKey.KEY_country)
        jsonBody.addKey(RequestKey.KEY_game_language)
        jsonBody.addKey(RequestKey.KEY_player_id)
        jsonBody.addKey(RequestKey.KEY_idp_user_id)
        jsonBody.addKey(RequestKey.KEY_idp_id)
    }

    /**
     * Unlike the other calls' responses this one is nullable, so it reads as null instead of
     * throwing before onResponse stores the reply.
     */
    var response: DisconnectResponse? = null

    override fun buildRequest(): Request {
        request.url = EndpointResolver.AuthHosts.disconnectPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = DisconnectResponse(coreResponse)
    }

}
