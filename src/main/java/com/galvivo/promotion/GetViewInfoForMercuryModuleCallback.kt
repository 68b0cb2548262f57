package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import common.promotion.keys.PromotionKeys
import util.json.putValue
import org.json.JSONObject

/**
 * Builds the promotion view info list from the init response
 * and passes it to the PromotionViewInfoListener callback
 */
class GetViewInfoForMercuryModuleCallback(val listener: Promotion.PromotionViewInfoListener?,
                                          val isForced: Boolean) : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    /**
     * Builds the same body as GetViewInfoCallback, but without logging.
     */
    override fun invoke(init: Init, statusCode: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        if (init.response.requestResult.isError()) {  // request failed
            // Both error paths call the listener directly with a null list.
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError), null)
        } else if (init.response.isFailed()) {
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError)
            listener?.onReceiveInfo(result, null)
        } else {
            val promotionViewInfoArray = arrayListOf<Promotion.PromotionViewInfo>()
            for (info in webViewInfoList) {
                val promotion = JSONObject()
                promotion.putValue(PromotionKeys.KEY_content_key, info.contentKey)
                promotion.putValue(PromotionKeys.KEY_pid, info.pid)
                promotion.putValue(PromotionKeys.KEY_type_webview, info.typeWebView)
                // The forced flag comes from isForced, so the same entries can be built as "on" or
                // "off".
                promotion.putValue(PromotionKeys.KEY_forced, if (isForced) "on" else "off")
                val param = PromotionNetwork.putPromotionBasePostData(JSONObject())
                param.putValue(PromotionKeys.KEY_promotion, promotion)
                promotionViewInfoArray.add(Promotion.PromotionViewInfo(info.url, param.toString()))
            }
            val result = ResultAPI(ResultAPI.Code.Success, init.response.message)
            // The listener gets the success result on the main thread.
            Handler(Looper.getMainLooper()).post(MercuryViewInfoPost(listener, result, promotionViewInfoArray))
        }
    }
}
