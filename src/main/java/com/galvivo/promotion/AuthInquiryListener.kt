/*
 * Handles the result of the AuthV4 inquiry screen: clears UserEngagementEvent query parameters,
 * then reports the result to PromotionImpl as SOCIAL_INQUIRY_VIEW and calls handleEvents.
 */
package com.galvivo.promotion

import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementEvent

internal class AuthInquiryListener : AuthV4.AuthV4ShowInquiryListener {
    override fun onAuthV4ShowInquiry(result: ResultAPI) {
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.apply {
            onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, null)
            handleEvents()
        }
    }
}
