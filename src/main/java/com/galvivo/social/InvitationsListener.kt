/*
 * Passes an invitations response to an AsyncRequestListener. Success yields a fresh default
 * ResultAPI with the data, and failure yields a SocialHIVENetworkErrorGetFriends result with null
 * data.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive.AsyncRequestListener


import org.json.JSONObject

class InvitationsListener(private val listener: AsyncRequestListener):Function2<ResultAPI, JSONObject?, Unit> {
    override fun invoke(resultApi: ResultAPI, data: JSONObject?) {
        val rlt: ResultAPI
        if (resultApi.isSuccess) {
            rlt = ResultAPI()
            listener.onComplete(rlt, data)
        } else {
            rlt = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")
            listener.onComplete(rlt, null)
        }
    }
}
