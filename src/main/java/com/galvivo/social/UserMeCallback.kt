/*
 * Delivers a finished UserMe request to a lambda with its ResultAPI and, only on success, a
 * profile built by HiveGraph from the response JSON.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMe
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property

internal class UserMeCallback(val callback: (result: ResultAPI, response: UserMe, profile: SocialHive.ProfileHive?) -> Unit) : (UserMe) -> Unit {
    override fun invoke(it: UserMe) {
        val profile = if (it.response.isSuccess) {
            HiveGraph.toProfileHive(it.response.contentJSONObject).apply {
                // The vid comes from the stored account value, not from the response.
                vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            }
        } else {
            null
        }
        callback(HiveGraph.toResultAPI(it.response), it, profile)
    }
}
