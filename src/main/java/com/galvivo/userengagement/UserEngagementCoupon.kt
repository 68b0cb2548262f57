/*
 * Sends a coupon code for consumption through UserEngagementNetwork and reports the outcome to an
 * optional listener. consume() starts the asynchronous request, and the callback then takes one of
 * two paths. On a failed transport it builds a network-failure ResultAPI with no result code.
 * Otherwise it passes a default ResultAPI plus a CouponConsumeResult mapped from the server's
 * numeric code through a lookup table that is filled once from the enum values.
 */
package com.galvivo.userengagement

import android.util.SparseArray

import com.prilerex.hiveprotocol.userengagement.ConsumeCoupon
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class UserEngagementCoupon(private val couponCode: String, private val listener: CouponListener?) {
    enum class PlatformType(val value: String) {
        NONE(""), K("k"), H("h");
    }

    enum class CouponConsumeResult(val value: Int) {
        Success(100), InvalidParameter(200), AccountLimit(202), GroupLimit(203), MissingAppID(204), CouponLength(300), NoMatching(301), Unregistered(302), Using(303), Used(304), QuantitiesExcess(305), Expiration(306), AUSystemError(307), ExistingUserOnly(308), NewbieOnly(309), TargetNotFound(310), AllPaymentFailed(400), SomePaymentFailed(401), DBError(500), NetworkError(501);

        companion object {
            private val sparseArray = SparseArray<CouponConsumeResult>()
            fun getCouponConsumeResult(value: Int): CouponConsumeResult {
                // Any code absent from the table, for example 999, maps to NetworkError rather
                // than null.
                return sparseArray[value] ?: NetworkError
            }

            init {
                for (entry in values()) {
                    sparseArray.put(entry.value, entry)
                }
            }
        }
    }

    interface CouponListener {
        fun onCouponConsume(result: ResultAPI, resultCode: CouponConsumeResult?, resultMessage: String?)
    }

    fun consume() {
        UserEngagementNetwork.consumeCoupon(couponCode) { protocol: ConsumeCoupon ->
            if (protocol.response.response.isFailure) {
                LoggerImpl.w(Promotion.TAG, "[Coupon::consume] request failed")
                val result = ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.UserEngagementResponseFail,
                    "request failed : $protocol"
                )
                // With no listener the outcome is only logged and then dropped.
                if (listener != null) {
                    listener.onCouponConsume(result, null, result.toString())
                }
            } else {
                // A non-failing transport still carries the server's own code, so Success is only
                // one of the outcomes reported here.
                listener?.onCouponConsume(
                    ResultAPI(),
                    CouponConsumeResult.getCouponConsumeResult(protocol.response.code),
                    protocol.response.message
                )
            }
        }
    }
}
