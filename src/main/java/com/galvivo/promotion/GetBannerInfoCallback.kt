/*
 * Maps a banner response to a ResultAPI and posts one of three runnables to the main looper:
 * network error, server response error, or success with the banner list. Every branch posts, so
 * here the listener always runs on the main thread. The result is logged once, after the branch.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class GetBannerInfoCallback(val apiName: String,
                            val listener: Promotion.PromotionBannerInfoListener?
) : (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit {
    override fun invoke(banner: Banner, bannerArrayList: ArrayList<Promotion.PromotionBanner>) {
        val result: ResultAPI
        if (banner.response.response.isFailure) {
            result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError)
            LoggerImpl.w(Promotion.TAG, "[Promotion::banner] request failed : " + banner.response.response.result)
            Handler(Looper.getMainLooper()).post(BannerNetworkErrorPost(listener, result))
        } else if (!banner.response.isSuccess) {
            result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError)
            LoggerImpl.w(Promotion.TAG, "[Promotion::banner] response failed : " + banner.response)
            Handler(Looper.getMainLooper()).post(BannerResponseErrorPost(listener, result))
        } else {
            // The default ResultAPI is the success result, and the banner list is passed on
            // unfiltered.
            result = ResultAPI()
            LoggerImpl.i(Promotion.TAG, "[Promotion::banner] success")
            Handler(Looper.getMainLooper()).post(BannerSuccessPost(listener, result, bannerArrayList))
        }

        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
    }

}
