package com.galvivo.social

import com.galvivo.ResultAPI
import org.json.JSONObject

/**
 * The QQ side of social requests. No QQ app answers on this device, so connect reports a failure
 * and the account never counts as connected.
 */
object SocialQQImpl {

    interface SocialQQListener {
        fun onComplete(result: ResultAPI, json: JSONObject?)
    }

    var isConnected: Boolean = false
        private set

    fun connect(listener: SocialQQListener) {
        listener.onComplete(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialResponseFailDismissDialog, "QQ is not available."), null)
    }

    fun disconnect(listener: SocialQQListener) {
        isConnected = false
        listener.onComplete(ResultAPI(), null)
    }
}
