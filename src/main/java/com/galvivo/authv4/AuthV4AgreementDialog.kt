/*
 * Walks agreementList with index and reuses one AuthV4WebViewDialog setup for each page. showNext
 * skips entries without a page, resets url, postData and the error code, installs a fresh callback
 * and shows the page. That callback either stores the closing scheme and calls showNext again, or
 * reports a deny to the listener.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Shows the agreements that have a page, one after another, in the AuthV4 web view. Each page
 * closes at hive://agreement?...: that address becomes the agreement's scheme, and its "message"
 * parameter (JSON text) is handed on as the JS message of the last page. Closing a page without
 * that address denies the agreement.
 */
internal class AuthV4AgreementDialog(activity: Activity,
                                     private val agreementList: ArrayList<AuthV4Impl.Agreement>,
                                     private val listener: AuthV4AgreementDialogListener) : AuthV4WebViewDialog(activity) {

    interface AuthV4AgreementDialogListener {
        fun onAgreementDeny(resultAPI: ResultAPI)

        fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String)
    }

    /**
     * Starts at -1 so the first increment lands on entry 0; after the last entry it equals
     * agreementList.size.
     */
    private var index = -1
    /**
     * Keeps the latest message seen. A closing address without the parameter keeps the previous
     * one, so the value passed on comes from the last page that sent one.
     */
    private var jsMessage = ""

    init {
        scheme = "hive"
        host = "agreement"
        closeButtonType = CloseButtonType.TYPE_NONE
    }

    override fun show() {
        showNext()
    }

    private fun showNext() {
        // Agreements without a page keep the scheme the server sent.
        do {
            index++
        } while (index < agreementList.size && (!agreementList[index].show || agreementList[index].url.isNullOrBlank()))

        // Also reached on the very first call when no entry has a page, so the listener finishes
        // without any dialog being shown.
        if (index >= agreementList.size) {
            listener.onAgreementFinish(agreementList, jsMessage)
            return
        }

        url = agreementList[index].url ?: ""
        postData = ""
        webViewErrorCode = 0
        authV4WebViewDialogListener = object : AuthV4WebViewDialogListener {
            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                val message = "[AuthV4AgreementDialog] webView Error : errorCode : $errorCode description : $description"
                LoggerImpl.w(AuthV4.TAG, message)
                listener.onAgreementDeny(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, message))
            }

            override fun onWebViewFinish(scheme: String?) {
                if (scheme.isNullOrBlank()) {
                    listener.onAgreementDeny(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[AuthV4AgreementDialog] canceled"))
                    return
                }
                agreementList[index].scheme = scheme
                jsMessage = Uri.parse(scheme).getQueryParameter("message") ?: jsMessage
                showNext()
            }
        }
        webViewDialog = createWebViewDialog(WebViewCallBack())
        super.show()
    }
}
