/*
 * Mirrors GetViewInfoCallback but does no logging and has no API name; the forced value in each
 * entry comes from isForced. Failures reach the listener directly with a null list, while success
 * posts a MercuryViewInfoPost to the main looper.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import app.hive.RequestKey
import util.json.putValue
import org.json.JSONObject

/**
 * Builds the promotion view info list from the init response
 * and passes it to the PromotionViewInfoListener callback
 */
class GetViewInfoForMercuryModuleCallback(val listener: Promotion.PromotionViewInfoListener?,
                                          val isForced: Boolean) : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(init: Init, statusCode: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        // The transport failure is tested before the server's own success flag, so a network error
        // takes precedence.
        if (init.response.response.isFailure) {  // request failed
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError), null)
        } else if (!init.response.isSuccess) {
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError)
            listener?.onReceiveInfo(result, null)
        } else {
            val promotionViewInfoArray = arrayListOf<Promotion.PromotionViewInfo>()
            for (info in webViewInfoList) {
                val promotion = JSONObject()
                promotion.putValue(RequestKey.KEY_content_key, info.contentKey)
                promotion.putValue(RequestKey.KEY_pid, info.pid)
                promotion.putValue(RequestKey.KEY_type_webview, info.typeWebView)
                // isForced true writes on and false writes off, and the value is the same for
                // every entry of one call.
                promotion.putValue(RequestKey.KEY_forced, if (isForced) "on" else "off")
                val param = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
                param.putValue(RequestKey.KEY_promotion, promotion)
                promotionViewInfoArray.add(Promotion.PromotionViewInfo(info.url, param.toString()))
            }
            val result = ResultAPI(ResultAPI.Code.Success, init.response.resultMsg)
            // Unlike the failure branches, this delivery waits for the main looper.
            Handler(Looper.getMainLooper()).post(MercuryViewInfoPost(listener, result, promotionViewInfoArray))
        }
    }
}
