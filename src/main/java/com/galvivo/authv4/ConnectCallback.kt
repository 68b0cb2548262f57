/*
 * Converts a Connect response into a ResultAPI and, when the server reports a conflicting player,
 * a PlayerInfo describing that other player. If parsing the conflict data throws, the result is
 * replaced with a conflict-handling failure code. The callback then runs once with whichever
 * result remains.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Connect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ConnectCallback(private val callback: (ResultAPI, Connect, AuthV4.PlayerInfo?) -> Unit) : Function1<Connect, Unit> {

    override fun invoke(it: Connect) {
        var resultAPI = AuthV4Network.toResultAPI(it.response)
        var playerInfo : AuthV4.PlayerInfo? = null
        if( resultAPI.code == ResultAPI.Code.AuthV4ConflictPlayer ) {
            try {
                // A null data object leaves playerInfo null while the conflict code stays in
                // place.
                it.response.data?.let{data->
                    val info = AuthV4.PlayerInfo()
                    info.playerId = data.getLong("player_id")
                    val providerUId = data.getString("idp_user_id")
                    // If idp_id maps to no known provider type, the player info is still returned,
                    // but with no provider entry.
                    val providerType = AuthV4.ProviderType.getProviderType( data.getString("idp_id") )
                    providerType?.let {
                        info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, providerUId)
                    }
                    playerInfo = info
                }
            } catch (e: Exception) {
                val message = "ResponseAuthConnect Exception: $e\n$it"
                LoggerImpl.w(AuthV4.TAG, message)
                LoggerImpl.wR(AuthV4.TAG,"ResponseAuthConnect Exception: $e")
                resultAPI =
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4ConflictPlayerHandlingFail,
                        "invaild CONFLICT_PLAYER data: $message"
                    )
            }
        }
        callback(resultAPI, it, playerInfo)
    }

}
