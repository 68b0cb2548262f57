/*
 * Writes the message and event type of each promotion view result to the debug log and does
 * nothing else.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class NativeReviewResultListener : Promotion.PromotionViewListener {
    override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
        LoggerImpl.d(Promotion.TAG, "ShowReview result ${result.message}, type : $promotionEventType")
    }
}
