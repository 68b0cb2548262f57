/*
 * Parses a GetIdpUid response into a map from identity-provider user ID to player ID and passes
 * it, with a ResultAPI, to the callback. A failed response or a missing array gives an empty map.
 * An exception outside the per-entry loop replaces the result with an invalid-response-data error.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class GetIdpUidCallback(private val callback: (ResultAPI, GetIdpUid, HashMap<String, Long>) -> Unit) : Function1<GetIdpUid, Unit> {

    override fun invoke(it: GetIdpUid) {
        val resultAPI = AuthV4Network.toResultAPI(it.response)
        var mapIdpForProviderUid: HashMap<String, Long> = HashMap()
        var errorData : ResultAPI? = null
        if (resultAPI.isSuccess) {
            try {
                LoggerImpl.d(AuthV4.TAG,"ResponseProviderFriendsList  Enter isSuccess")
                it.response.dataArray?.let {
                    for (i in 0 until it.length()) {
                        // A per-entry try keeps one bad element from discarding the others; for
                        // example, if element 1 of three lacks player_id, elements 0 and 2 still
                        // end up in the map.
                        try {
                            val data = it.getJSONObject(i)
                            LoggerImpl.w(AuthV4.TAG,"Put Before Map<String, Long> UID-PID . : $data")
                            val uid = data.getString("idp_user_id")
                            val playerId = data.getLong("player_id")
                            // A repeated idp_user_id overwrites the earlier player ID, so the last
                            // entry wins.
                            mapIdpForProviderUid[uid] = playerId
                        } catch (e: Exception) {
                            LoggerImpl.w(AuthV4.TAG,"Fail?? Put Map<String, Long> UID-PID . : $it")
                            LoggerImpl.w(AuthV4.TAG,"agreed data parse exception: $e")
                        }
                    }
                }?: kotlin.run {
                    LoggerImpl.w(AuthV4.TAG,"ResponseProviderFriendsList  data NULL ......")
                }
            } catch (e: Exception) {
                val message = "ResponseProviderFriendsList Exception: $e\n${it.response}"
                LoggerImpl.w(AuthV4.TAG, message)

                LoggerImpl.wR(null,"ResponseProviderFriendsList Exception: $e")
                errorData = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild ProviderFriendsList data: $message"
                )
            } finally {
                LoggerImpl.d(AuthV4.TAG,"mapIdpFromProviderUid finally Result ::::: $mapIdpForProviderUid")
            }
            // errorData is non-null only when the outer catch ran; otherwise the original success
            // result is passed on.
            callback(errorData?:resultAPI, it, mapIdpForProviderUid)
        }else{
            callback(resultAPI, it, mapIdpForProviderUid)
        }
    }
}
