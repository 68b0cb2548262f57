/*
 * Handles the reply to the initialize request. On success, if the first web view entry is an
 * offerwall, its state is saved under OFFERWALL_STATE in Property.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal object InitializeOfferwallCallback: ((Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit) {
    override fun invoke(init: Init, index: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        if (!init.response.isSuccess) {
            LoggerImpl.w(Promotion.TAG, "[initialize] request failed")
            return
        }
        LoggerImpl.i(Promotion.TAG, "[initialize] success")
        // Only the entry at index 0 is checked, and its state is stored as a string.
        // writeProperties is called right after setValue.
        if (webViewInfoList[0].typeWebView == Promotion.PromotionWebviewType.OFFERWALL.value) {
            Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, webViewInfoList[0].state.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}
