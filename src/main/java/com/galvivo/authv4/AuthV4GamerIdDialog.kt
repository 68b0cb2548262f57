/*
 * Sets up AuthV4WebViewDialog for the gamer-id page in the constructor: the url, the JSON data as
 * the post body, and the closing address. It then builds the inner web view dialog at once, so
 * show can be called right after construction. Every outcome goes through DismissListener with a
 * player string, which is empty when there is none.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

/**
 * The gamer-id page, posted with the signed request data. It closes at
 * hive://gamerid?player=...: the player parameter is the player the sign-in goes on with.
 * Closing it without that address is a cancel. The dialog uses the web view's own full-screen theme.
 */
internal class AuthV4GamerIdDialog(activity: Activity, themeResId: Int, url: String, data: JSONObject,
                                   private val listener: DismissListener) : AuthV4WebViewDialog(activity) {

    interface DismissListener {
        fun onDismiss(resultAPI: ResultAPI, player: String)
    }

    init {
        this.url = url
        // Serialized once here, so later changes to data are not sent.
        this.postData = data.toString()
        this.scheme = "hive"
        this.host = "gamerid"
        this.authV4WebViewDialogListener = object : AuthV4WebViewDialogListener {
            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                val message = "[AuthV4GamerIdDialog] webView Error : errorCode : $errorCode description : $description"
                LoggerImpl.w(AuthV4.TAG, message)
                listener.onDismiss(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, message), "")
            }

            override fun onWebViewFinish(scheme: String?) {
                // Null when the page closed without an address, or when the address has no player
                // parameter.
                val player = scheme?.let { Uri.parse(it).getQueryParameter("player") }
                if (player.isNullOrBlank()) {
                    listener.onDismiss(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[AuthV4GamerIdDialog] canceled"), "")
                } else {
                    listener.onDismiss(ResultAPI(), player)
                }
            }
        }
        webViewDialog = createWebViewDialog(WebViewCallBack())
    }
}
