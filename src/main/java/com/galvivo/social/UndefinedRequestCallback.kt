/*
 * Turns a finished UndefinedRequest into a listener call: UndefinedRequestCallback derives a
 * ResultAPI from the response through HiveGraph, and RequestUndefinedRequestCallback, used as its
 * lambda, forwards that result with the response's json.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UndefinedRequestCallback(val callback: (result: ResultAPI, response: UndefinedRequest) -> Unit) : (UndefinedRequest) -> Unit {
    override fun invoke(it: UndefinedRequest) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}

internal class RequestUndefinedRequestCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, UndefinedRequest, Unit> {

    override fun invoke(resultApi: ResultAPI, undefinedRequest: UndefinedRequest) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> undefinedRequest.response.json
                else -> {
                    // On failure the listener receives the SocialHIVENetworkErrorGuestLogin code
                    // with an empty message instead of the original result, and the json is still
                    // passed along.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, "")
                    undefinedRequest.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
