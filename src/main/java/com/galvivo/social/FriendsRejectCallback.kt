/*
 * Adapts a friend-reject request's completion into an AsyncRequestListener call. It forwards the
 * response JSON, and on failure it swaps the result for a fixed network error code.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class FriendsRejectCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, FriendsRejectRequest, Unit> {

    override fun invoke(resultApi: ResultAPI, friendsRejectRequest: FriendsRejectRequest) {
        // Parameters are read-only, so a mutable copy lets the failure branch replace the result
        // before it is forwarded.
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> friendsRejectRequest.response.json
                else -> {
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRejectRequest, "")
                    friendsRejectRequest.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
