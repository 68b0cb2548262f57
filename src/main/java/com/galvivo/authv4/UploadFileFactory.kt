package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.UploadFile
import kotlin.jvm.functions.Function0

/**
 * Builds a new UploadFile through its no-argument constructor, by reflection.
 */
class UploadFileFactory: Function0<UploadFile> {
    override fun invoke(): UploadFile {
        return UploadFile::class.java.newInstance()
    }
}
