/*
 * Turns an identity-provider list reply into the provider types it recognizes and hands them to
 * the callback with the converted result and the raw reply.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Idp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class IdpCallback(private val callback: (ResultAPI, Idp, ArrayList<AuthV4.ProviderType>) -> Unit): (Idp) -> Unit {

    override fun invoke(it: Idp) {
        val providerList = arrayListOf<AuthV4.ProviderType>()

        if (it.response.isSuccess) {
            val list = it.response.dataArray
            list?.run {
                for (i in 0 until length()) {
                    try {
                        val idp = getJSONObject(i)
                        val id = idp.getString("idp_id")
                        // A null provider type is skipped without logging. An entry missing idp_id
                        // throws, is logged, and the loop goes on with the next entry.
                        AuthV4.ProviderType.getProviderType(id)?. run {
                            providerList.add(this)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w( "invaild provider info. : $list")
                    }
                }
            }
        }

        callback(AuthV4Network.toResultAPI(it.response), it, providerList)
    }
}
