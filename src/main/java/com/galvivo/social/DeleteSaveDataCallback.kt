/*
 * Implements a SaveDataDelete handler that hands the request to the wrapped callback, preceded by
 * a ResultAPI built from its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataDelete
import com.galvivo.ResultAPI

/**
 * Callback Wrapper
 */
class DeleteSaveDataCallback(
    val callback: (ResultAPI, SaveDataDelete) -> Unit
) : (SaveDataDelete) -> Unit {
    override fun invoke(it: SaveDataDelete) {
        callback.invoke(
            HiveGraph.toResultAPI(it.response),
            it
        )
    }
}
