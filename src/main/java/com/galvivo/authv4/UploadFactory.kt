/*
 * Returns a new Upload request on each call by reflectively calling its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.Upload

class UploadFactory: Function0<Upload> {
    override fun invoke(): Upload {
        return Upload::class.java.newInstance()
    }
}
