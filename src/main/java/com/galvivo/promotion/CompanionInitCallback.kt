/*
 * Turns the reply to the companion init request into a ResultAPI and passes it to PromotionImpl as
 * a COMPANION engagement end, then calls handleEvents. The index and web view list arguments are
 * not read.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object CompanionInitCallback: ((Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit) {
    override fun invoke(init: Init, index: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        val result =
            if (init.response.isSuccess) {
                LoggerImpl.i(Promotion.TAG, "[apiInit/userengagement_companion] response success")
                ResultAPI()
            } else if (init.response.response.isFailure) {
                LoggerImpl.w(Promotion.TAG, "[apiInit/userengagement_companion] request failed")
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, init.toString())
            } else {
                LoggerImpl.w(Promotion.TAG, "[apiInit/userengagement_companion] response failed")
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, init.response.resultMsg)
            }
        PromotionImpl.apply {
            onEngagementEnd(result, Promotion.EngagementEventType.COMPANION, null)
            handleEvents()
        }
    }
}
