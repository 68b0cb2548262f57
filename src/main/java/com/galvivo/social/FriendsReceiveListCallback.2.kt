package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import kotlin.jvm.functions.Function2

internal class FriendsReceiveListCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, FriendsReceiveList, Unit> {

    override fun invoke(resultApi: ResultAPI, friendsReceiveList: FriendsReceiveList) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> friendsReceiveList.response.json
                else -> {
                    // On failure the response JSON is still forwarded, but the result becomes this
                    // request's network-error code with an empty message.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsReceiveList, "")
                    friendsReceiveList.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
