/*
 * Logs the outcome of the video close request. A null or unsuccessful response logs a failure and
 * returns, and success is also logged at warning level.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

internal object LogVideoCloseCallback : ((VideoClose) -> Unit) {
    override fun invoke(videoEnd: VideoClose) {
        val response = videoEnd.response
        if (response?.isSuccess != true) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::logVideoClose] request failed")
            return
        }

        LoggerImpl.w(Promotion.TAG, "[Promotion::logVideoClose] success")
    }
}
