/*
 * Fetches a player session key from the main login host. Extending Membership means the JSON body
 * built from the registered app, device, locale and player keys is signed and AES-encrypted on the
 * way out, and SessionResponse sees decrypted text on the way back. Results are read from a nested
 * data object only when result_code is non-negative.
 */
package com.prilerex.hiveprotocol.membership

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import util.json.addKey

class GetSession : Membership() {

    lateinit var response: SessionResponse

    init {
        addKey(jsonData, RequestKey.KEY_appid)
        addKey(jsonData, RequestKey.KEY_did)
        addKey(jsonData, RequestKey.KEY_sdk_version)
        addKey(jsonData, RequestKey.KEY_os_version)
        addKey(jsonData, RequestKey.KEY_os_api_level)
        addKey(jsonData, RequestKey.KEY_os)
        addKey(jsonData, RequestKey.KEY_device_model)
        addKey(jsonData, RequestKey.KEY_country)
        addKey(jsonData, RequestKey.KEY_game_language)
        addKey(jsonData, RequestKey.KEY_player_id)
        addKey(jsonData, RequestKey.KEY_player_token)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.MainLoginHosts.getPlayerSessionPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = SessionResponse(coreResponse)
    }

    class SessionResponse(coreResponse: Response)
        : MembershipResponse(coreResponse) {

        var sessionKey: String = ""
        var member: String = ""

        init {
            if (isSuccess) {
                try {
                    // Fields sit under a data object; when it is absent both stay empty strings
                    // even though the call succeeded. An exception here resets resultCode to -1,
                    // which also makes isSuccess false.
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        sessionKey = data.optString("session_key")
                        member = data.optString("member")
                    }

                } catch (ex: Exception) {
                    Logger.logHiveProtocol(ex.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $ex"
                }
            }
        }
    }
}
