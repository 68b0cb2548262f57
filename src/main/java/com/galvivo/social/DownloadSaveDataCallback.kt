/*
 * Forwards a finished SaveDataDownload request to the wrapped callback, preceded by a ResultAPI
 * that HiveGraph derives from its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataDownload
import com.galvivo.ResultAPI

/**
 * Callback Wrapper
 */
class DownloadSaveDataCallback(
    val callback: (ResultAPI, SaveDataDownload) -> Unit
) : (SaveDataDownload) -> Unit {
    override fun invoke(it: SaveDataDownload) {
        callback.invoke(HiveGraph.toResultAPI(it.response), it)
    }
}
