/*
 * Creates a new AddDownload request on each call through its no-argument constructor, via
 * reflection.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddDownload

class AddDownloadFactory: Function0<AddDownload> {
    override fun invoke(): AddDownload {
        return AddDownload::class.java.newInstance()
    }
}
