/*
 * Gives the caller a ResultAPI from the UploadFile response, which must be non-null here, plus the
 * request.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.UploadFile
import com.galvivo.ResultAPI

class UploadFileCallback(private val callback: ((ResultAPI, UploadFile) -> Unit)): Function1<UploadFile, Unit> {
    override fun invoke(request: UploadFile) {
        callback.invoke(AuthV4Network.toResultAPI(request.response!!), request)
    }
}
