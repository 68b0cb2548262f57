/*
 * Handles the init response of a promotion request: a failure is logged and returns early, while a
 * success is logged and writes a key into the shared properties.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

object AcquisitionAchievedCallback : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(initResult: Init, index: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        if (!initResult.response.isSuccess) {
            LoggerImpl.w(Promotion.TAG, "[apiInit] request failed")
            return
        }
        LoggerImpl.i(Promotion.TAG, "[apiInit] response success")
        // Store the companion-sent flag and persist it
        Property.INSTANCE.setValue(PromotionKeys.IS_COMPANION_SENDED, PromotionKeys.IS_COMPANION_SENDED)
        // Runs after setValue so that the persisted properties include the key just set.
        Property.INSTANCE.writeProperties()
    }
}
