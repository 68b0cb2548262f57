package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * The QQ side of social requests, on the QQ SDK as the QQ sign-in provider uses it (app id from
 * the qq_appid resource, else hive_config.xml's qq entry): connect logs in and answers the open id
 * and token, disconnect logs out.
 */
object SocialQQImpl {

    interface SocialQQListener {
        fun onComplete(result: ResultAPI, json: JSONObject?)
    }

    var isConnected: Boolean = false
        private set

    private val tencent: Tencent? by lazy {
        val appId = Resource.getString("qq_appid").takeUnless { it.isNullOrBlank() }
            ?: ConfigurationImpl.getProviderFromHiveConfig("qq").optString("@id", "")
        if (appId.isBlank()) null else Tencent.createInstance(appId, HiveActivity.recentActivity.applicationContext)
    }

    fun connect(listener: SocialQQListener) {
        val tencent = tencent
        if (tencent == null) {
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "QQ app id is missing."), null)
            return
        }
        tencent.login(HiveActivity.recentActivity, "all", object : IUiListener {
            override fun onComplete(response: Any) {
                val json = response as JSONObject
                if (json.optInt("ret", -1) == 0 && json.optString("openid").isNotEmpty()) {
                    isConnected = true
                    listener.onComplete(ResultAPI(), JSONObject().put("openId", json.optString("openid")).put("token", json.optString("access_token")))
                } else {
                    listener.onComplete(ResultAPI(ResultAPI.Code.AuthV4QQInvalidResponseData, "QQ login failed."), null)
                }
            }

            override fun onError(uiError: UiError) {
                listener.onComplete(ResultAPI(ResultAPI.Code.AuthV4QQInvalidResponseData, uiError.errorMessage), null)
            }

            override fun onCancel() {
                listener.onComplete(ResultAPI(ResultAPI.Code.AuthV4QQCancel, "Canceled."), null)
            }
        })
    }

    fun disconnect(listener: SocialQQListener) {
        if (isConnected) tencent?.logout(HiveActivity.recentActivity.applicationContext)
        isConnected = false
        listener.onComplete(ResultAPI(), null)
    }
}
