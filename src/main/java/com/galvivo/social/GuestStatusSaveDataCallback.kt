/*
 * Two adapters turn a GuestStatusSaveData into a listener result: the first derives a ResultAPI
 * from its response, and the second forwards that result to an AsyncRequestListener with the
 * response JSON.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class GuestStatusSaveDataCallback(
        private val callback: ((ResultAPI, GuestStatusSaveData) -> Unit)
    )
    : Function1<GuestStatusSaveData, Unit> {

    override fun invoke(it: GuestStatusSaveData) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}

internal class RequestGuestStatusSaveDataCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, GuestStatusSaveData, Unit> {

    override fun invoke(resultApi: ResultAPI, guestStatusSaveData: GuestStatusSaveData) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> guestStatusSaveData.response.json
                else -> {
                    // On failure the original code and message are replaced by a fixed
                    // guest-status network error with an empty message; the raw JSON is still sent
                    // in both branches.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData, "")
                    guestStatusSaveData.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
