/*
 * Handles a sign-in player response by converting it to a ResultAPI and, on success, rebuilding
 * playerInfo.providerInfoData from the response's data array. Entries are kept only if they belong
 * to this player's id, have a recognised provider type other than GUEST and AUTO, and have a
 * usable idp user id. A bad single entry is logged and skipped, while an exception outside the
 * per-entry loop replaces the result with an invalid-response-data failure. The callback then
 * receives the result, the raw response and playerInfo.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Sign-in player handler
 */
internal class SignInPlayerHandler(private val signInPlayer: Protocol<SignInPlayer>,
                                   private val callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo) -> Unit,
                                   private val playerInfo: AuthV4.PlayerInfo) :
    (SignInPlayer) -> Unit {

    override fun invoke(it: SignInPlayer) {
        var ret = AuthV4Network.toResultAPI(it.response)
        if (it.response.isSuccess) {
            try {
                val providerInfos = it.response.dataArray
                if (providerInfos != null) {
                    // The map is replaced only when the array exists: a null array keeps the
                    // earlier entries, and an empty array clears them.
                    playerInfo.providerInfoData = HashMap()
                    val length = providerInfos.length()
                    if (length > 0) {
                        for (i in 0 until length) {
                            try {
                                val providerJson = providerInfos.getJSONObject(i)
                                // If a key is missing or of the wrong type, the inner catch logs
                                // it and the loop moves to the next entry.
                                val playerId = providerJson.getLong("player_id")
                                val idpUserId = providerJson.getString("idp_user_id")
                                val idpId = providerJson.getString("idp_id")
                                val providerType = AuthV4.ProviderType.getProviderType(idpId)
                                // Entries for other player ids and unrecognised idp ids (null
                                // provider type) are dropped.
                                if (playerInfo.playerId == playerId &&
                                    providerType != null &&
                                    providerType != AuthV4.ProviderType.GUEST &&
                                    providerType != AuthV4.ProviderType.AUTO
                                ) {
                                    // "-1" means no user id at this provider
                                    if (!idpUserId.isBlank() && "-1" != idpUserId) {
                                        // Keyed by provider type, so a later entry for the same
                                        // provider overwrites an earlier one.
                                        playerInfo.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                                    }
                                }
                            } catch (t: Exception) {
                                // Logs the whole array with indent 4, not only the failing entry.
                                LoggerImpl.w("invaild provider info. : ${providerInfos.toString(4)}")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Replaces the success result built from the response, so the callback reports a
                // failure even though the request succeeded.
                ret = ResultAPI(
                    ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild player data: " + "ResponseAuthSignInPlayer Exception: $e\n$signInPlayer"
                )
                LoggerImpl.w("ResponseAuthSignInPlayer Exception: $e\n$signInPlayer")
            }
        }

        callback(ret, it, playerInfo)
    }
}
