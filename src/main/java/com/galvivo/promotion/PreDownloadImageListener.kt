/*
 * Logs every stage of an image load reported through Universal Image Loader's listener: start,
 * failure, cancellation and completion, each with the image URI. It changes no state, so a failed
 * pre-download leaves nothing behind but the log line.
 */
package com.galvivo.promotion

import android.graphics.Bitmap
import android.view.View
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

internal class PreDownloadImageListener : ImageLoadingListener {
    override fun onLoadingStarted(s: String?, view: View?) {
        LoggerImpl.i(Promotion.TAG, "[preDownloadBannerImage] onLoadingStarted (imageUri: $s)")
    }

    override fun onLoadingFailed(s: String?, view: View?, failReason: FailReason?) {
        // Failure is logged at info level. The reason's type and cause print as null when no
        // reason is given.
        LoggerImpl.i(Promotion.TAG, "[preDownloadBannerImage] onLoadingFailed (imageUri: $s, type: ${failReason?.type}, cause: ${failReason?.cause})")
    }

    override fun onLoadingCancelled(s: String?, view: View?) {
        LoggerImpl.i(Promotion.TAG, "[preDownloadBannerImage] onLoadingCancelled (imageUri: $s)")
    }

    override fun onLoadingComplete(s: String?, view: View?, bitmap: Bitmap?) {
        LoggerImpl.i(Promotion.TAG, "[preDownloadBannerImage] onLoadingComplete (imageUri: $s)")
    }
}
