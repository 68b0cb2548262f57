/*
 * Logs the outcome of the more-games click request. A missing response counts as a failure along
 * with an unsuccessful one, and nothing else is done.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl

internal object LogExitCallback : ((MoreGamesClick) -> Unit) {
    override fun invoke(moreGamesClick: MoreGamesClick) {
        val response = moreGamesClick.response
        if (response?.isSuccess != true) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::logExit] request failed")
            return
        }

        LoggerImpl.i(Promotion.TAG, "[Promotion::logExit] success")
    }
}
