/*
 * Handles the result of the AuthV4 profile screen: clears UserEngagementEvent query parameters,
 * then reports the result to PromotionImpl as SOCIAL_PROFILE_VIEW and calls handleEvents.
 */
package com.galvivo.promotion

import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementEvent

internal class AuthProfileListener : AuthV4.AuthV4ShowProfileListener {
    override fun onAuthV4ShowProfile(result: ResultAPI) {
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.apply {
            onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW, null)
            handleEvents()
        }
    }
}
