/*
 * Waits for the offerwall view to report CLOSED, then clears UserEngagementEvent query parameters
 * and reports OFFERWALL_VIEW to PromotionImpl before calling handleEvents.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementEvent

internal class OfferwallViewListener : Promotion.PromotionViewListener {
    override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
        when (promotionEventType) {
            // Every other result type is ignored, so the engagement ends only once the view
            // closes.
            Promotion.PromotionViewResultType.CLOSED -> {
                UserEngagementEvent.clearQueryParameters()
                PromotionImpl.apply {
                    onEngagementEnd(result, Promotion.EngagementEventType.OFFERWALL_VIEW, null)
                    handleEvents()
                }
            }
            else -> {}
        }
    }
}
