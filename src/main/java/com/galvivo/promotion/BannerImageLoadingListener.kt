/*
 * Logs each stage of a banner image load. Only a completed load records the banner's pid in
 * NewsV2Activity.downloadBannerList, so that list holds only banners whose image arrived.
 * Failures, cancellations and starts leave it unchanged.
 */
package com.galvivo.promotion

import android.graphics.Bitmap
import android.view.View
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.promotion.news.BannerList
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

/**
 * Each instance is bound to one banner, so completion records that banner's pid whatever image URI
 * the loader reports.
 */
class BannerImageLoadingListener(private val banner: BannerList.Banner) : ImageLoadingListener{
    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
        LoggerImpl.i(Promotion.TAG, "[preLoadImageBannerList] onLoadingFailed (imageUri: $imageUri, type: ${failReason?.type}, cause: ${failReason?.cause})")
    }

    override fun onLoadingCancelled(imageUri: String?, view: View?) {
        LoggerImpl.i(Promotion.TAG, "[preLoadImageBannerList] onLoadingCancelled (imageUri: $imageUri)")
    }

    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
        LoggerImpl.i(Promotion.TAG, "[preLoadImageBannerList] onLoadingComplete (imageUri: $imageUri)")
        // A pid is added on every completion, so a repeated load of the same banner adds it again
        // if the collection allows duplicates.
        NewsV2Activity.downloadBannerList.add(banner.pid)
    }

    override fun onLoadingStarted(imageUri: String?, view: View?) {
        LoggerImpl.i(Promotion.TAG, "[preLoadImageBannerList] onLoadingStarted (imageUri: $imageUri)")
    }

}
