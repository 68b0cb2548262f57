/*
 * Turns a finished guest-generate request into a listener call in two stages:
 * GuestGenerateCallback derives a ResultAPI from the response through HiveGraph, and
 * RequestGuestGenerateCallback, used as its lambda, forwards that result with the raw content.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class GuestGenerateCallback(val callback: (result: ResultAPI, response: GuestGenerate) -> Unit) : (GuestGenerate) -> Unit {
    override fun invoke(it: GuestGenerate) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}

internal class RequestGuestGenerateCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, GuestGenerate, Unit> {

    override fun invoke(resultApi: ResultAPI, guestGenerate: GuestGenerate) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> guestGenerate.response.contentJson
                else -> {
                    // Any failure is replaced by one fixed error code with an empty message, and
                    // the content is forwarded either way.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestGenerate, "")
                    guestGenerate.response.contentJson
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
