/*
 * Forwards a coupon consume result to PromotionImpl as a COUPON engagement end, with the result
 * code and message attached as JSON properties, then calls handleEvents.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementCoupon
import com.galvivo.userengagement.UserEngagementEvent
import org.json.JSONException
import org.json.JSONObject

internal class CouponListener: UserEngagementCoupon.CouponListener {
    override fun onCouponConsume(result: ResultAPI, resultCode: UserEngagementCoupon.CouponConsumeResult?, resultMessage: String?) {
        val engagementProperty = JSONObject()
        // With no result code, an empty property object is sent rather than null. A JSONException
        // while filling the object is only printed, so the event is still reported.
        if (resultCode != null) {
            try {
                engagementProperty.put("code", resultCode.value)
                engagementProperty.put("message", resultMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.apply {
            onEngagementEnd(result, Promotion.EngagementEventType.COUPON, engagementProperty)
            handleEvents()
        }
    }
}
