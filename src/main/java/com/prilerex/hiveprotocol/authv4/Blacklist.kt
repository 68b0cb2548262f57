/*
 * Sends device, locale and player keys to the AuthV4 blacklist path and relies on the AuthV4 base
 * for signing, encryption and reply decryption. The reply is stored as an AuthV4Response subtype
 * with no extra fields.
 */
package com.prilerex.hiveprotocol.authv4

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import support.extensions.addKey

class Blacklist : AuthV4() {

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
    }

    /**
     * Assigned in onResponse; its isSuccess reflects whether result_code was 0.
     */
    lateinit var response: BlacklistResponse

    class BlacklistResponse(coreResponse: com.prilerex.hivecore.Response) :
        AuthV4.AuthV4Response(coreResponse)

    override fun buildRequest(): com.prilerex.hivecore.Request {
        request.url = EndpointResolver.AuthHosts.blacklistPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: com.prilerex.hivecore.Response) {
        response = BlacklistResponse(coreResponse)
    }
}
