/*
 * Records the download check as done only when the add-download response succeeds; a failure
 * leaves the saved result untouched.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddDownload

object RequestDownloadCallback : Function1<AddDownload, Unit> {
    override fun invoke(response: AddDownload) {
        if (response.response.isSuccess) {
            AuthV4Verifier.saveCheckDownloadResult(true)
        }
    }
}
