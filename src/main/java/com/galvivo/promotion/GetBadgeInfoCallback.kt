/*
 * Reduces a promotion init response to the badges that should still be shown and reports them to
 * the badge listener. A transport failure is checked before a server-side failure, and both call
 * the listener directly on the calling thread. Success posts a BadgeInfoPost to the main looper.
 * Whether a badge is shown depends on its active time window and on PromotionBadgeManager's record
 * of when that content was last requested.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class GetBadgeInfoCallback(val apiName:String,
                           val listener: Promotion.PromotionBadgeInfoListener?
) : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(init: Init, statusCode: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        val promotionBadges = arrayListOf<Promotion.PromotionBadge>()
        if (init.response.response.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::getBadgeInfo] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, init.response.response.result.toString())
            listener?.onReceiveInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError), null)
        } else if (!init.response.isSuccess) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::getBadgeInfo] response failed")
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError, init.response.toString())
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            listener?.onReceiveInfo(result, null)
        } else {
            LoggerImpl.i(Promotion.TAG, "[Promotion::getBadgeInfo] success")
            try {
                // An exception during the scan ends it but keeps the badges gathered so far, and
                // success is still reported.
                for (webViewInfo in webViewInfoList) {
                    // Entries with no badge, or with a webview type other than the four mapped
                    // below, are skipped.
                    val badge = webViewInfo.badge ?: continue
                    val target = when (webViewInfo.typeWebView) {
                        "custom_view" -> Promotion.PromotionBadgeTarget.CUSTOMVIEW
                        "notice" -> Promotion.PromotionBadgeTarget.NOTICE
                        "news" -> Promotion.PromotionBadgeTarget.NEWS
                        "custom_board" -> Promotion.PromotionBadgeTarget.CUSTOMBOARD
                        else -> continue
                    }
                    val contentsKey = webViewInfo.contentKey

                    //print
                    val now = System.currentTimeMillis()/1000
                    // now is in seconds, so startDate and expire are read as seconds; expire is a
                    // duration added to startDate, not an end time.
                    val startDate: Long = badge.startDate.toLong()
                    val expire: Long = badge.expire.toLong()
                    LoggerImpl.i(Promotion.TAG, "[Promotion::getBadgeInfo] onHttpRequest() : ")
                    LoggerImpl.i(Promotion.TAG, " :: now....is = $now")
                    LoggerImpl.i(Promotion.TAG, " :: startDate = $startDate")
                    LoggerImpl.i(Promotion.TAG, " :: expire at = ${startDate + expire} , ($expire)")
                    LoggerImpl.i(Promotion.TAG, " :: showed at = ${PromotionBadgeManager.getTimeContentsRequested(target, contentsKey)}")

                    // Example: startDate 1000 and expire 600 give the window 1000 to 1599. At now
                    // 1200 the badge is added only if the content was last requested before 1000,
                    // such as at 900; a request at 1100 hides it.
                    if ((startDate <= now) && (now < startDate + expire)) {
                        if (PromotionBadgeManager.getTimeContentsRequested(target, contentsKey) < startDate) {
                            promotionBadges.add(Promotion.PromotionBadge(target, contentsKey, badge.typeBadge))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The success message carries the whole Init string, not the response message.
            val result = ResultAPI(ResultAPI.Code.Success, init.toString())
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            Handler(Looper.getMainLooper()).post(BadgeInfoPost(listener, result, promotionBadges))
        }
    }
}
