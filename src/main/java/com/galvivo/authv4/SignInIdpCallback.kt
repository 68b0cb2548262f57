/*
 * Converts a provider sign-in reply into a ResultAPI and, on success, a PlayerInfo. The PlayerInfo
 * holds the player id, the Authorization header token, the stored device id and a map of linked
 * provider accounts, built from the reply data and its list. A failure while reading a required
 * field turns the result into invalid response data and leaves the player info null. Bad list
 * entries are only logged. The callback runs once in every case.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

import org.json.JSONObject

internal class SignInIdpCallback(private val callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?) -> Unit) : (SignInIdp) -> Unit {

    override fun invoke(it: SignInIdp) {
        var resultApi = AuthV4Network.toResultAPI(it.response)

        var playerInfo: AuthV4.PlayerInfo? = null
        if (it.response.isSuccess) {
            val info = AuthV4.PlayerInfo()

            try {
                val playerId = it.response.data?.getLong("player_id") ?: throw Exception("player id is empty")
                info.playerId = playerId

                val playerToken = it.response.response.header["Authorization"] ?: throw Exception("player token is empty")
                info.playerToken = playerToken

                val did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
                info.did = did

                // getString throws on a missing key, so these elvis branches only fire when data
                // itself is null.
                val idp_user_id = it.response.data?.getString("idp_user_id") ?: throw Exception("invaild provider user id.")
                val idp_id = it.response.data?.getString("idp_id") ?: throw Exception("invaild provider type.")
                val idp_provider = AuthV4.ProviderType.getProviderType(idp_id) ?: throw Exception("invaild provider type.")

                // The signed-in provider is stored first, so a list entry for the same
                // provider replaces it.
                info.providerInfoData[idp_provider] = AuthV4.ProviderInfo(idp_provider, idp_user_id)

                it.response.list?.let {
                    // Inside this let, it is the JSON list, not the reply, so the warning below
                    // prints the list indented by four spaces.
                    for (idx in 0 until it.length()) {
                        try {
                            val current: JSONObject = it.getJSONObject(idx)
                            val userid = current.getString("idp_user_id")
                            val provider = AuthV4.ProviderType.getProviderType(current.getString("idp_id"))

                            // Example: for entries GUEST, a provider with user id -1, and one
                            // valid provider, only the last is added. Each entry has its own try,
                            // so a malformed entry cannot fail the sign-in.
                            if (provider == null || provider == AuthV4.ProviderType.GUEST || provider == AuthV4.ProviderType.AUTO || userid.isBlank() || "-1" == userid)
                                continue

                            info.providerInfoData?.put(provider, AuthV4.ProviderInfo(provider, userid))
                        } catch (e: Exception) {
                            LoggerImpl.w("invaild provider info. : ${it.toString(4)}")
                        }
                    }
                }

                playerInfo = info
            } catch (e: Exception) {
                val reason = "ResponseAuthSignInIdp Exception: ${e}\n" +
                        "${it}"

                LoggerImpl.w(reason)
                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data. $reason")
            }
        }

        callback(resultApi, it, playerInfo)
    }
}
