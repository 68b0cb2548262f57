/*
 * Handles the result of the AuthV4 "my inquiry" screen: clears UserEngagementEvent query
 * parameters, then reports the result to PromotionImpl as SOCIAL_MYINQUIRY_VIEW and calls
 * handleEvents.
 */
package com.galvivo.promotion

import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementEvent

internal class AuthMyInquiryListener : AuthV4.AuthV4ShowMyInquiryListener {
    override fun onAuthV4ShowMyInquiry(result: ResultAPI) {
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.apply {
            onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, null)
            handleEvents()
        }
    }
}
