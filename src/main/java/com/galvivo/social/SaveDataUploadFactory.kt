/*
 * Builds a new, empty SaveDataUpload request by calling its no-argument constructor reflectively.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataUpload

internal class SaveDataUploadFactory : Function0<SaveDataUpload> {
    override fun invoke(): SaveDataUpload = SaveDataUpload::class.java.newInstance()
}
