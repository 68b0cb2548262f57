/*
 * Passes a Facebook friends response to the listener. On success the given result is kept; on
 * failure it is replaced by the friends-request network error code, the same code
 * RequestFriendsResult uses. In both cases the JSON of the request's response is delivered.
 */
package com.galvivo.social

import app.endpoint.JsonResponse
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class RequestFriendsFacebookResult(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, FriendsFacebookRequest, Unit> {

    override fun invoke(resultApi: ResultAPI, friendsFacebookRequest: FriendsFacebookRequest) {
        val result: ResultAPI
        val jsonResponse: JsonResponse

        if (resultApi.isSuccess) {
            result = resultApi
            jsonResponse = friendsFacebookRequest.response
        } else {
            result = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRequest, "")
            jsonResponse = friendsFacebookRequest.response
        }

        listener.onComplete(result, jsonResponse.json)
    }
}
