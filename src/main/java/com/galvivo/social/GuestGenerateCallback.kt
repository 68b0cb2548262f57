package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.galvivo.ResultAPI

internal class GuestGenerateCallback(val callback: (result: ResultAPI, response: GuestGenerate) -> Unit) : (GuestGenerate) -> Unit {
    override fun invoke(it: GuestGenerate) {
        // Receiver gets the mapped ResultAPI plus the unchanged raw response object.
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
