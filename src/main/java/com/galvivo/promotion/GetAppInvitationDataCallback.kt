/*
 * Turns the outcome of an app invitation data request into a ResultAPI and passes it to the
 * listener on the calling thread, with no main-looper post. Success or failure is judged only by
 * uaUser.response.isSuccess.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class GetAppInvitationDataCallback(val apiName: String,
                                   val listener: Promotion.AppInvitationDataListener
) : (UaUser, Promotion.AppInvitationData?) -> Unit {

    override fun invoke(uaUser: UaUser, appInvitationData: Promotion.AppInvitationData?) {
        if (!uaUser.response.isSuccess) {
            LoggerImpl.w(Promotion.TAG, "[Promotion] request failed")
            val result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, uaUser.response.toString())
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            // On failure, null is delivered even if appInvitationData was set, and the result
            // message holds the whole response string.
            listener.onAppInvitationData(result, null)
        } else {
            LoggerImpl.i(Promotion.TAG, "[getAppInvitationData] acquisition network success")
            val result = ResultAPI(ResultAPI.Code.Success, uaUser.response.resultMsg)
            LoggerImpl.dL(Promotion.TAG, "[getAppInvitationData] result : $result, AppInvitationData : $appInvitationData")
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            // On success, appInvitationData is passed on as given, so the listener can still
            // receive null.
            listener.onAppInvitationData(result, appInvitationData)
        }
    }
}
