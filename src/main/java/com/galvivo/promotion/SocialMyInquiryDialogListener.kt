/*
 * Handles the close of the SocialHive "my inquiry" dialog: clears UserEngagementEvent query
 * parameters, then reports the result to PromotionImpl as SOCIAL_MYINQUIRY_VIEW and calls
 * handleEvents.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.userengagement.UserEngagementEvent

internal class SocialMyInquiryDialogListener : SocialHive.ShowHiveDialogListener {
    override fun onShowHiveDialog(result: ResultAPI) {
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.apply {
            onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, null)
            handleEvents()
        }
    }
}
