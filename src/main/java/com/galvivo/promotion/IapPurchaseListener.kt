/*
 * Reports an IAPV4 purchase result to PromotionImpl as an IAP_PURCHASE engagement end, then clears
 * isReadyToProcess and calls handleEvents.
 */
package com.galvivo.promotion

import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import org.json.JSONException
import org.json.JSONObject

internal class IapPurchaseListener : IAPV4.IAPV4PurchaseListener {
    override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
        val jsonProperty = JSONObject()

        try {
            // A missing receipt is stored as JSONObject.NULL so the key is always present. If
            // building the JSON throws, the engagement end is skipped, but handleEvents still
            // runs.
            jsonProperty.put("iapV4Receipt", iapV4Receipt?.toJSON() ?: JSONObject.NULL)
            PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.IAP_PURCHASE, jsonProperty)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        PromotionImpl.apply {
            isReadyToProcess = false
            handleEvents()
        }
    }
}
