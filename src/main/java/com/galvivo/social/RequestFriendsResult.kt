/*
 * Passes a friends request response to the listener. On success the given result is kept; on
 * failure it is replaced by the friends-request network error code with an empty message. In both
 * cases the response JSON is still delivered.
 */
package com.galvivo.social

import app.endpoint.JsonResponse
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class RequestFriendsResult(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, FriendsRequest, Unit> {

    override fun invoke(resultApi: ResultAPI, friendsRequest: FriendsRequest) {
        val result: ResultAPI
        val jsonResponse: JsonResponse

        if (resultApi.isSuccess) {
            result = resultApi
            jsonResponse = friendsRequest.response
        } else {
            result = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRequest, "")
            jsonResponse = friendsRequest.response
        }

        listener.onComplete(result, jsonResponse.json)
    }
}
