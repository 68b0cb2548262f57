package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.galvivo.ResultAPI

internal class UndefinedRequestCallback(val callback: (result: ResultAPI, response: UndefinedRequest) -> Unit) : (UndefinedRequest) -> Unit {
    override fun invoke(it: UndefinedRequest) {
        // Receiver gets the mapped ResultAPI plus the unchanged raw response object.
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
