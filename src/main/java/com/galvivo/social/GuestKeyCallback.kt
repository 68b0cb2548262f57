/*
 * Turns a finished guest-key request into a listener call: GuestKeyCallback derives a ResultAPI
 * from the response through HiveGraph, and RequestGuestKeyCallback, used as its lambda, forwards
 * that result with the response's contentJson.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class GuestKeyCallback(val callback: (result: ResultAPI, response: GuestKey) -> Unit) : (GuestKey) -> Unit {
    override fun invoke(it: GuestKey) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}

internal class RequestGuestKeyCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, GuestKey, Unit> {

    override fun invoke(resultApi: ResultAPI, guestKey: GuestKey) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> guestKey.response.contentJson
                else -> {
                    // Whatever the original failure was, the listener gets the guest-key network
                    // error code with an empty message, plus the unchanged content.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestKey, "")
                    guestKey.response.contentJson
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
