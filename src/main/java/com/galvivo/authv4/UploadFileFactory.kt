/*
 * Creates a new UploadFile request on each call through its no-argument constructor, via
 * reflection.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.UploadFile

class UploadFileFactory: Function0<UploadFile> {
    override fun invoke(): UploadFile {
        return UploadFile::class.java.newInstance()
    }
}
