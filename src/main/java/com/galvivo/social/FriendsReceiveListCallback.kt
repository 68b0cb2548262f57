/*
 * FriendsReceiveListCallback turns a finished FriendsReceiveList into a (ResultAPI, request) call,
 * and RequestFriendsReceiveListCallback matches that two-argument shape, so it can serve as that
 * callback and report to a SocialHive.AsyncRequestListener with the response JSON.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

/**
 * Callback Wrapper
 */
class FriendsReceiveListCallback(
    val callback: (ResultAPI, FriendsReceiveList) -> Unit
) : (FriendsReceiveList) -> Unit {
    override fun invoke(it: FriendsReceiveList) {
        callback.invoke(
            HiveGraph.toResultAPI(it.response),
            it
        )
    }
}

internal class RequestFriendsReceiveListCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, FriendsReceiveList, Unit> {

    override fun invoke(resultApi: ResultAPI, friendsReceiveList: FriendsReceiveList) {
        // The parameter is shadowed as a var so that a failed result can be replaced before it is
        // reported.
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> friendsReceiveList.response.json
                else -> {
                    // Any non-success result is replaced by this specific error code with an empty
                    // message, while the raw JSON is still passed on.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsReceiveList, "")
                    friendsReceiveList.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
