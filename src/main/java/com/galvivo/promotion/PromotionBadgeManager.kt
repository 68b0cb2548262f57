/*
 * Stores and reads the epoch second at which content was last requested, for each promotion badge
 * target and optional content key, through the shared Property store. memorizeContentsRequest
 * writes the current time, writes out the properties and then logs the stored times.
 * getTimeContentsRequested reads the value back and yields 0 when nothing is stored or the text
 * does not parse. Both methods build the storage key the same way, so a change to one key format
 * must be made in the other.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

object PromotionBadgeManager {

    enum class BadgeType(val value: String) {
        NEW("new"), HOT("hot")
    }

    /**
     * Logs the stored request time for the NEWS and NOTICE targets with no content key, along with
     * how long ago each was relative to now.
     */
    private fun printTimeCoutentsRequested() {
        val now = System.currentTimeMillis() / 1000
        LoggerImpl.i(Promotion.TAG, "[BadgeManager::printTimeContentsRequested()] : ")
        LoggerImpl.i(Promotion.TAG, ":: Let's check the time contents has requested. \n:: Now : $now");
        val timeContentsRequestedNews = PromotionBadgeManager.getTimeContentsRequested(PromotionBadgeTarget.NEWS, null)
        val timeContentsRequestedNotice = PromotionBadgeManager.getTimeContentsRequested(PromotionBadgeTarget.NOTICE, null)
        LoggerImpl.i(Promotion.TAG, ":: [timeContentsRequestedNews] was called at " + timeContentsRequestedNews + " and is " + (now - timeContentsRequestedNews) / 3600 + " h " + (now - timeContentsRequestedNews) / 60 + " m " + (now - timeContentsRequestedNews) + " s before.")
        LoggerImpl.i(Promotion.TAG, ":: [timeContentsRequestedNotice] was called at " + timeContentsRequestedNotice + " and is " + (now - timeContentsRequestedNotice) / 3600 + " h " + (now - timeContentsRequestedNotice) / 60 + " m " + (now - timeContentsRequestedNotice) + " s before.")
    }

     /**
     * return time that contents has requested before. Seconds.
     */
    fun getTimeContentsRequested(promotionBadgeTarget: PromotionBadgeTarget, contentKey: String?): Long {
        // Stays 0 when the key has no stored value or the stored text is not a valid number.
        var timeContentsRequested = 0L
        try {
            // The key is the target's promotionKey, with the content key appended only when it is
            // not blank; for example, promotionKey "p" with content "12" gives "p12", while a null
            // or "  " content gives just "p".
            val combineKey = StringBuilder().run {
                append(promotionBadgeTarget.promotionKey)
                if (!contentKey.isNullOrBlank()) append(contentKey)
                toString()
            }

            Property.INSTANCE.getValue(combineKey)?.let {
                timeContentsRequested = it.toLong()
            }

        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return timeContentsRequested
    }

    /**
     * store current time for some [PromotionBadgeTarget] and optional content key
     */
    fun memorizeContentsRequest(promotionBadgeTarget: PromotionBadgeTarget, contentKey: String?) {
        // Uses epoch seconds, the same unit that getTimeContentsRequested returns.
        val now = System.currentTimeMillis() / 1000
        val combineKey = StringBuilder().run {
            append(promotionBadgeTarget.promotionKey)
            if (!contentKey.isNullOrBlank()) append(contentKey)
            toString()
        }

        Property.INSTANCE.setValue(combineKey, now.toString())
        LoggerImpl.i(Promotion.TAG, "[BadgeManager::memorize..()] key : " + promotionBadgeTarget.promotionKey + ", value : " + now)
        // Writes out the property store right after the update, before logging.
        Property.INSTANCE.writeProperties()
        printTimeCoutentsRequested()
    }
}
