/*
 * Wraps a lambda so that a finished SaveDataUpload request reaches it together with the ResultAPI
 * that HiveGraph derives from its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataUpload
import com.galvivo.ResultAPI

internal class SaveDataUploadCallback(val callback: (result: ResultAPI, response: SaveDataUpload) -> Unit) : (SaveDataUpload) -> Unit {
    override fun invoke(it: SaveDataUpload) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
