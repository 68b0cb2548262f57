/*
 * A function object that logs the outcome of a banner-click log request through LoggerImpl.wL.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import java.net.HttpURLConnection

object PromotionBannerClickLogger: (NewsLogClickBanner) -> Unit {
    override fun invoke(it: NewsLogClickBanner) {
        // The checks run in order: a request failure comes first, then any status other than 200.
        // For example, a successful request answered with 204 logs "response failed".
        val logMessage = when {
            !it.response.isSuccess -> {
                "[newsLogClick] request failed : ${it.response}"
            }
            it.response.response.httpStatusCode != HttpURLConnection.HTTP_OK -> {
                "[newsLogClick] response failed : ${it.response}"
            }
            else -> {
                "[newsLogClick] response success : ${it.response}"
            }
        }
        LoggerImpl.wL( Promotion.TAG, logMessage)
    }
}
