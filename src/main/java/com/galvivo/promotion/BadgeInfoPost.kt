/*
 * Runnable that delivers a badge list and its result to an optional listener; GetBadgeInfoCallback
 * posts it to the main looper.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI

class BadgeInfoPost(val listener: Promotion.PromotionBadgeInfoListener?,
                    val result: ResultAPI,
                    val promotionBadges: ArrayList<Promotion.PromotionBadge>) : Runnable {

    // run in main thread
    override fun run() {
        listener?.onReceiveInfo(result, promotionBadges)
    }
}
