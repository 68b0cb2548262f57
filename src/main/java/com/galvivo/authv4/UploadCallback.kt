/*
 * Gives the caller a ResultAPI from the Upload response, which must be non-null here, plus the
 * request.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.Upload
import com.galvivo.ResultAPI

class UploadCallback(private val callback: ((ResultAPI, Upload) -> Unit)): Function1<Upload, Unit> {
    override fun invoke(request: Upload) {
        callback.invoke(AuthV4Network.toResultAPI(request.response!!), request)
    }
}
