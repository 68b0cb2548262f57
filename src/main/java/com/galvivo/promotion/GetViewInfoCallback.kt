/*
 * Converts each webview entry of a promotion init response into a PromotionViewInfo that holds its
 * URL and a JSON post body for opening the view. Network and server failures call the listener
 * directly with null. Success posts a ViewInfoPost to the main looper. Each body is
 * PromotionNetwork's base post data plus a nested promotion object that describes the entry.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import app.hive.RequestKey
import util.json.putValue
import org.json.JSONObject

class GetViewInfoCallback(val apiName: String,
                          val listener: Promotion.PromotionViewInfoListener?
) : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(init: Init, statusCode: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        if (init.response.response.isFailure) {  // request failed
            LoggerImpl.w(Promotion.TAG, "[Promotion::getViewInfo] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, init.response.response.result.toString())
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError), null)
        } else if (!init.response.isSuccess) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::getViewInfo] response failed")
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError)
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            listener?.onReceiveInfo(result, null)
        } else {
            LoggerImpl.i(Promotion.TAG, "[Promotion::getViewInfo] success")

            val promotionViewInfoArray = arrayListOf<Promotion.PromotionViewInfo>()
            for (info in webViewInfoList) {
                val promotion = JSONObject()
                promotion.putValue(RequestKey.KEY_content_key, info.contentKey)
                promotion.putValue(RequestKey.KEY_pid, info.pid)
                promotion.putValue(RequestKey.KEY_type_webview, info.typeWebView)
                // Here forced is always on; the Mercury module callback takes it from its
                // constructor instead.
                promotion.putValue(RequestKey.KEY_forced, "on")
                // A new base object is built for each entry, so no two bodies share a JSONObject.
                val param = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
                param.putValue(RequestKey.KEY_promotion, promotion)
                // The body is stored as a string, so later changes to param cannot reach the view
                // info.
                promotionViewInfoArray.add(Promotion.PromotionViewInfo(info.url, param.toString()))
            }
            val result = ResultAPI(ResultAPI.Code.Success, init.response.resultMsg)
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            Handler(Looper.getMainLooper()).post(ViewInfoPost(listener, result, promotionViewInfoArray))
        }
    }
}
