/*
 * Builds a new UploadImage request through reflection on its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UploadImage

internal class UploadImageFactory : Function0<UploadImage> {
    override fun invoke(): UploadImage = UploadImage::class.java.newInstance()
}
