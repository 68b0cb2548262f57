/*
 * Turns a finished social-connect request into a listener call: SocialConnectCallback derives a
 * ResultAPI from the response through HiveGraph, and RequestSocialConnectCallback, used as its
 * lambda, forwards that result with the response's json.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class SocialConnectCallback(val callback: (result: ResultAPI, response: SocialConnect) -> Unit) : (SocialConnect) -> Unit {
    override fun invoke(it: SocialConnect) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}

internal class RequestSocialConnectCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, SocialConnect, Unit> {

    override fun invoke(resultApi: ResultAPI, socialConnect: SocialConnect) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> socialConnect.response.json
                else -> {
                    // A failure is reported with the SocialHIVENetworkErrorGuestLogin code and an
                    // empty message, while the json goes through unchanged.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, "")
                    socialConnect.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
