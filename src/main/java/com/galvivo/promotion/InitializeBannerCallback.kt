/*
 * Handles the reply to the banner detail request. On success it builds image options and
 * pre-downloads each non-blank image URI in the response through PromotionImpl; on failure it only
 * logs a warning. The index and web view list arguments are not read.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.nostra13.universalimageloader.core.DisplayImageOptions

internal object InitializeBannerCallback: ((Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit) {
    override fun invoke(init: Init, index: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        if (!init.response.isSuccess) {
            LoggerImpl.w(Promotion.TAG, "[initialize] promotion banner detail request failed : " + init.response)
            return
        }

        LoggerImpl.i(Promotion.TAG, "[initialize] promotion banner detail success")

        // Image option
        val imageOptionsBuilder = DisplayImageOptions.Builder()
        // Images are cached on disk but kept out of the memory cache, so pre-downloads fill the
        // disk cache only.
        imageOptionsBuilder.cacheInMemory(false)
        imageOptionsBuilder.cacheOnDisk(true)
        val imageOptions = imageOptionsBuilder.build()

        // A null imageList array means nothing is pre-downloaded.
        init.response.imageList?.let {
            for (i in 0 until it.length()) {
                val imageUri = it.optString(i)
                if (!imageUri.isBlank()) {
                    PromotionImpl.preDownloadBannerImage(imageUri, imageOptions)
                }
            }
        }
    }
}
