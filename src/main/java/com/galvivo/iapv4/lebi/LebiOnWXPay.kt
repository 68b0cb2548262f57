/*
 * Drives a WeChat Pay purchase whose order details arrive as query parameters of a Uri, and
 * reports the outcome to a caller-supplied listener. purchaseLebiOnWechat stores the listener,
 * order id and svc in this singleton's fields, builds and signs a PayReq, and hands it to the
 * WeChat app through one cached IWXAPI. The result comes back later as an intent, which the host
 * activity must pass to onActivityCreated or onActivityNewIntent. Those route it to
 * mIWXAPIPayHandler, which picks the success, cancel or fail callback and then clears the stored
 * order, so only one purchase can be in flight at a time.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.wechat.WXPayConstants
import com.galvivo.iapv4.wechat.WXPayUtil
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

internal object LebiOnWXPay {

    /**
     * Each stored order receives at most one of these calls, with a JSON object describing the
     * result, or null if building that object failed.
     */
    interface OnWXPayListener {
        fun onPurchaseFail(data: JSONObject?)
        fun onPurchaseSuccess(data: JSONObject?)
        fun onPurchaseCancel(data: JSONObject?)
    }

    private var mOnWXPayListener: OnWXPayListener? = null
    private var mOrderId: String? = null
    private var mSvc: String? = null

     var wechatAppId: String = ""
        get() {
            if (field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let { rootJson ->
                    try {
                        val iter = rootJson.keys()
                        while( iter.hasNext() ) {
                            val key = iter.next()
                            // 컨피그에 wechat 컨테이너가 존재하면 아이디를 추출함
                            if(key.startsWith("wechat", true)) {
                                field = rootJson.getJSONObject(key).optString("@id", "") ?: ""
                            }
                        }
                    } catch (e: Exception) {
                        // 무시
                    }
                }

                // 컨피그에 값이 없다면 Resource 값을 참조한다.
                if (field.isBlank()) {
                    try {
                        field = Resource.getString("wechat_appid") ?: ""
                    } catch (e: Exception) {
                        // 무시
                    }
                }
            }
            return field
        }

    var wechatPaymentKey: String = ""
        get() {
            if (field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let { rootJson ->
                    try {
                        val iter = rootJson.keys()
                        while( iter.hasNext() ) {
                            val key = iter.next()
                            // 컨피그에 wechat 컨테이너가 존재하면 결제 키를 추출함
                            if(key.startsWith("wechat", true)) {
                                field = rootJson.getJSONObject(key).optString("@paymentKey", "") ?: ""
                            }
                        }
                    } catch (e: Exception) {
                        // 무시
                    }
                }

                // 컨피그에 값이 없다면 Resource 값을 참조한다.
                if (field.isBlank()) {
                    try {
                        field = Resource.getString("wechat_key") ?: ""
                    } catch (e: Exception) {
                        // 무시
                    }
                }
            }
            return field
        }

    // API 호출용
    private var mIWXAPI: IWXAPI? = null

    /**
     * 결제 Flow 처리
     */
    private val mIWXAPIPayHandler: IWXAPIEventHandler = object : IWXAPIEventHandler {
        override fun onReq(request: BaseReq) {
            LoggerImpl.i("WeChat", "mIXAPIPayHandler : onReq!")
        }

        // Only a PayResp is treated as a payment result. errCode -2 calls onPurchaseCancel, 0
        // calls onPurchaseSuccess, and any other code or response type falls through to the fail
        // callback. Every path clears the stored order afterwards.
        override fun onResp(response: BaseResp) {
            LoggerImpl.i("WeChat", "mIXAPIPayHandler : onResp!")
            if (response is PayResp) {
                LoggerImpl.iL("WeChat", ":: errCode : " + response.errCode)
                LoggerImpl.iL("WeChat", ":: errStr : " + response.errStr)
                LoggerImpl.iL("WeChat", ":: transaction : " + response.transaction)
                LoggerImpl.iL("WeChat", ":: openId : " + response.openId)
                LoggerImpl.iR("WeChat", ":: errCode : ")
                LoggerImpl.iR("WeChat", ":: errStr : ")
                LoggerImpl.iR("WeChat", ":: transaction : ")
                LoggerImpl.iR("WeChat", ":: openId : ")

                // 취소
                if (response.errCode == -2) {

                    // Stays null if building the JSON throws, and the listener still receives the
                    // call with null. The transaction is stored under the key "transcation", which
                    // readers must match exactly.
                    var jsonData: JSONObject? = null

                    try {
                        val json = JSONObject()
                        json.put("errCode", response.errCode)
                        json.put("errStr", response.errStr)
                        json.put("transcation", response.transaction)
                        json.put("openId", response.openId)
                        json.put("appId", wechatAppId)
                        json.put("orderId", mOrderId)
                        json.put("isSvc", mSvc)

                        jsonData = json
                    } catch (pJsonException: Exception) {
                        LoggerImpl.i("WeChat", ":: generating jsonData exception : ")
                        pJsonException.printStackTrace()
                    }

                    // 콜백처리
                    mOnWXPayListener?.onPurchaseCancel(jsonData)
                    // Because the order is cleared after the callback, a later response with no
                    // new order finds a null listener and only resets again.
                    resetOrder()
                    return
                }

                // 거래 성공
                if (response.errCode == 0) {

                    var jsonData: JSONObject? = null

                    try {
                        val json = JSONObject()
                        json.put("errCode", response.errCode)
                        json.put("errStr", response.errStr)
                        json.put("transcation", response.transaction)
                        json.put("openId", response.openId)
                        json.put("appId", wechatAppId)
                        json.put("orderId", mOrderId)
                        json.put("isSvc", mSvc)

                        jsonData = json
                    } catch (pJsonException: Exception) {
                        LoggerImpl.i("WeChat", ":: generating jsonData exception : ")
                        pJsonException.printStackTrace()
                    }

                    // 콜백처리
                    mOnWXPayListener?.onPurchaseSuccess(jsonData)
                    resetOrder()
                    return
                }
            }
            // Reached for any errCode other than 0 or -2, and for responses that are not a
            // PayResp.
            callOnPurchaseFailBack(mOnWXPayListener)
        }
    }

    /**
     * Drops the listener and order data, so the next purchase starts from an empty state and stale
     * callbacks cannot fire.
     */
    private fun resetOrder() {
        mOnWXPayListener = null
        mOrderId = null
        mSvc = null
    }

    /**
     * Builds the JSON from mOrderId and mSvc before resetOrder clears them. Here errCode is the
     * string "-1", not a number as in onResp. With a null listener nothing is called, but the
     * order is still reset.
     */
    internal fun callOnPurchaseFailBack(pOnWXPayListener: OnWXPayListener?) {

        if (pOnWXPayListener != null) {
            var jsonData: JSONObject? = null
            try {
                val json = JSONObject()
                json.put("errCode", "-1")
                json.put("appId", wechatAppId)
                json.put("orderId", mOrderId)
                json.put("isSvc", mSvc)
                jsonData = json
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            pOnWXPayListener.onPurchaseFail(jsonData)
        }
        resetOrder()
    }

    /**
     * Passing a null app id means that, on first creation, registration falls back to wechatAppId.
     */
    fun getIWXAPI(activity: Activity?): IWXAPI {
        return getIWXAPI(activity, null)
    }

    /**
     * IWXAPI 가져오기
     * @param appid
     */
    fun getIWXAPI(context: Context?, appid: String?): IWXAPI {
        // The IWXAPI is created once and cached, and later calls ignore both arguments. On
        // creation a null context is replaced by HiveCoreInitProvider.initContext, and createWXAPI
        // receives appid as given while registerApp falls back to wechatAppId when it is null.
        if (mIWXAPI == null) {
            val iwxapi = WXAPIFactory.createWXAPI(context ?: HiveCoreInitProvider.initContext, appid)
            iwxapi.registerApp(appid ?: wechatAppId)
            mIWXAPI = iwxapi
        }
        return mIWXAPI!!
    }

    fun isWechatAppInstalled(context: Context): Boolean {
        return getIWXAPI(context, wechatAppId).isWXAppInstalled
    }

    fun onActivityCreated(activity: Activity) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityCreated")
        // handleIntent passes the launching intent's WeChat result, if any, to mIWXAPIPayHandler;
        // the returned flag is only logged.
        LoggerImpl.i("WeChat", "mIWXAPI.handleIntent : " + getIWXAPI(activity).handleIntent(activity.intent, mIWXAPIPayHandler))
    }

    fun onActivityNewIntent(intent: Intent) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityNewIntent")
        // No activity is passed, so this relies on the cached IWXAPI or, if none exists yet, on
        // the init context.
        LoggerImpl.i("WeChat", "mIWXAPI.handleIntent : " + getIWXAPI(null).handleIntent(intent, mIWXAPIPayHandler))
    }

    /**
     * WeChat을 이용하여 웹서버에 결제하기
     */
    fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: OnWXPayListener) {
        // The listener is stored first so that every failure path below, which reads
        // mOnWXPayListener, can reach it.
        mOnWXPayListener = listener
        val partnerid = uri.getQueryParameter("partnerid")
        val prepayid = uri.getQueryParameter("prepay_id")
        val pack = uri.getQueryParameter("package")
        val cash = Integer.valueOf(uri.getQueryParameter("cash") ?: "0")
        val money = Integer.valueOf(uri.getQueryParameter("money") ?: "0")
        val orderid = uri.getQueryParameter("orderid")
        val timestamp = uri.getQueryParameter("timestamp")
        val sign = uri.getQueryParameter("sign")
        val noncestr = uri.getQueryParameter("nonce_str")
        val svc = uri.getQueryParameter("svc")

        // Kept so the callback JSON can report them; resetOrder clears them.
        mOrderId = orderid
        mSvc = svc

        val api = getIWXAPI(activity, wechatAppId)
        if (api.isWXAppInstalled) {

            //调起WeChat 支付
            val req = PayReq()
            // Please check PayReq document for detailed properties
            req.appId = wechatAppId
            req.nonceStr = WXPayUtil.generateNonceStr()
            // Adds the "Sign=" prefix unless it is already present: "WXPay" becomes "Sign=WXPay",
            // while "Sign=WXPay" is kept as is.
            req.packageValue = (if (pack?.contains("Sign=") == true) "" else "Sign=") + pack
            req.partnerId = partnerid
            req.prepayId = prepayid

            // 현재 타임스탬프에 28800을 더한 값의 앞 10자리
            val act_req_msec = WXPayUtil.getCurrentTimestamp() + 28800L
            val str_act_req_msec = act_req_msec.toString()
            val timestamp_10digit = str_act_req_msec.substring(0, 10)

            req.timeStamp = timestamp_10digit

            val currentTimestamp = WXPayUtil.getCurrentTimestamp()
            val expired_at_msec = currentTimestamp + 28800000L
            val str_expired_at_msec = expired_at_msec.toString()
            val str_expired_at_sec = (currentTimestamp + 28800L).toString()

            // call after other properties have been assigned values
            // such as appId, nonceStr, packageValue, partnerId, prepayId
            val signParams = TreeMap<String, String>()
            signParams["appid"] = req.appId
            signParams["noncestr"] = req.nonceStr
            signParams["package"] = req.packageValue
            signParams["partnerid"] = req.partnerId
            signParams["prepayid"] = req.prepayId
            signParams["timestamp"] = req.timeStamp

            try {
                // If signing fails, the fail callback fires and no request is sent.
                req.sign = WXPayUtil.generateSignature(signParams, wechatPaymentKey, WXPayConstants.SignType.HMACSHA256)
            } catch (pBaseException: Exception) {
                pBaseException.printStackTrace()
                callOnPurchaseFailBack(mOnWXPayListener)
                return
            }

            // checkArgs is only logged; a false result does not stop the request.
            LoggerImpl.d("request.checkArgs() : " + req.checkArgs())
            // 결제를 지원하는 WeChat API 버전인지 확인
            if (api.wxAppSupportAPI >= 570425345) {
                if (orderid != null) {
                    // The order id is handed to WXPayEntryActivity before sending, but only when
                    // the Uri carried one.
                    WXPayEntryActivity.setOrderId(orderid)
                }
                val result = api.sendReq(req)
                // On true the method returns without any callback; the outcome is delivered later
                // through handleIntent and onResp.
                if (result) {
                    return
                }
            }
        }
        // Reached when WeChat is not installed, its API level is too low, or sendReq returns
        // false.
        callOnPurchaseFailBack(mOnWXPayListener)
    }
}
