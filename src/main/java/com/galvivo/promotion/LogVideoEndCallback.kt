/*
 * Logs the outcome of the video end request. A null or unsuccessful response logs a failure and
 * returns, and success is also logged at warning level.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

internal object LogVideoEndCallback : ((VideoEnd) -> Unit) {
    override fun invoke(videoEnd: VideoEnd) {
        val response = videoEnd.response
        if (response?.isSuccess != true) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::logVideoEnd] request failed")
            return
        }

        LoggerImpl.w(Promotion.TAG, "[Promotion::logVideoEnd] success")
    }
}
