/*
 * Converts a sign-in reply into a ResultAPI and, on success, a PlayerInfo built from the reply
 * body, the Authorization header and the stored device id. Any missing part turns the result into
 * invalid response data and leaves the player info null. The callback runs once either way.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignIn
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class SignInCallback(private val callback: (ResultAPI, SignIn, AuthV4.PlayerInfo?) -> Unit) : (SignIn) -> Unit {

    override fun invoke(it: SignIn) {
        var resultApi = AuthV4Network.toResultAPI(it.response)

        var playerInfo: AuthV4.PlayerInfo? = null
        if (it.response.isSuccess) {
            val info = AuthV4.PlayerInfo()

            try {
                // getLong throws when player_id is absent, so the elvis branch only covers a null
                // data object. Both cases end in the catch.
                val playerId = it.response.data?.getLong("player_id") ?: throw Exception("player id is empty")
                info.playerId = playerId

                val playerToken = it.response.response.header["Authorization"] ?: throw Exception("player token is empty")
                info.playerToken = playerToken

                // A missing stored DID gives an empty string rather than a failure.
                val did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
                info.did = did

                playerInfo = info
            } catch (e: Exception) {
                val reason = "ResponseAuthSignIn Exception: ${e}\n" +
                        "${it}"

                LoggerImpl.w(reason)
                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data. $reason")
            }
        }

        callback(resultApi, it, playerInfo)
    }
}
