/*
 * Logs the outcome of the review click request. A missing response counts as a failure along with
 * an unsuccessful one, and nothing else is done.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

internal object LogReviewCallback : ((ReviewClick) -> Unit) {
    override fun invoke(reviewClick: ReviewClick) {
        val response = reviewClick.response
        if (response?.isSuccess != true) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::logReview] request failed")
            return
        }

        LoggerImpl.i(Promotion.TAG, "[Promotion::logReview] success")
    }
}
