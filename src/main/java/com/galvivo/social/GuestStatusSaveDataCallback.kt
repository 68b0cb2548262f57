package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.galvivo.ResultAPI

internal class GuestStatusSaveDataCallback(
        private val callback: ((ResultAPI, GuestStatusSaveData) -> Unit)
    )
    : Function1<GuestStatusSaveData, Unit> {

    /**
     * Maps the response status to ResultAPI and passes the request object itself along.
     */
    override fun invoke(it: GuestStatusSaveData) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
