/*
 * Turns a finished user-notification request into a listener call: UserMeNotificationCallback
 * derives a ResultAPI from the response through HiveGraph, and RequestUserMeNotificationCallback,
 * used as its lambda, forwards that result with the response's json.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UserMeNotificationCallback(val callback: (result: ResultAPI, response: UserMeNotification) -> Unit) : (UserMeNotification) -> Unit {
    override fun invoke(it: UserMeNotification) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}

internal class RequestUserMeNotificationCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, UserMeNotification, Unit> {

    override fun invoke(resultApi: ResultAPI, userMeNotification: UserMeNotification) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> userMeNotification.response.json
                else -> {
                    // Any failure reaches the listener as the user-notification network error code
                    // with an empty message, and the json is passed along either way.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorUserMeNotification, "")
                    userMeNotification.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
