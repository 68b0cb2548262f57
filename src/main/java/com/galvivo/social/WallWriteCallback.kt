package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.galvivo.ResultAPI

internal class WallWriteCallback(private val callback: (result: ResultAPI, request: WallWrite) -> Unit) :
    (WallWrite) -> Unit {
    override fun invoke(state: WallWrite) {
        // Passes no profile list, only the result and the request itself.
        callback.invoke(HiveGraph.toResultAPI(state.response), state)
    }
}
