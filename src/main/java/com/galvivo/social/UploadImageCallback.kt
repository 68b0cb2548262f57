package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UploadImage
import com.galvivo.ResultAPI

internal class UploadImageCallback(val callback: (result: ResultAPI, response: UploadImage) -> Unit) : (UploadImage) -> Unit {
    override fun invoke(it: UploadImage) {
        // Receiver gets the mapped ResultAPI plus the unchanged raw response object.
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
