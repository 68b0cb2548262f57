/*
 * Hosts the web-view sign-in screen for an activity: onCreate builds and shows an
 * AuthV4WebViewDialog that posts postData to the IdP view path, and the dialog's callbacks decide
 * the outcome. A load error or an empty selection ends the sign-in through
 * AuthV4Impl.onSignInFinish, while a selected IdP starts AuthV4Impl.signIn for that provider type.
 * Each callback path finishes the activity, and onDestroy dismisses the dialog only when the
 * activity was not already finished.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle

import app.endpoint.EndpointResolver

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

class SignInLifecycle(
    private val postData: String,
    private val apiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate and read in onDestroy, so onDestroy must not run before onCreate.
     */
    internal lateinit var dialog: AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = AuthV4WebViewDialog(
            activity,
            EndpointResolver.AuthHosts.viewIdpPath,
            postData,
            "hive",
            "signin", AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL,
            object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                override fun onReceivedError(errorCode: Int, description: String?, failingURL: String?) {
                    val message =
                        "[showSignIn] webView Error : errorCode : " + errorCode + " decsription : " + description + " failingURL : " + failingURL
                    LoggerImpl.dL(
                        AuthV4.TAG,
                        message
                    )

                    // The remote log gets the same text without the failing URL, which goes only
                    // to the local log.
                    LoggerImpl.dR(
                        AuthV4.TAG,
                        "[showSignIn] webView Error : errorCode : " + errorCode + " decsription : " + description
                    )

                    // Reported under the NETWORK category, carrying the full message including the
                    // URL.
                    val result = ResultAPI(
                        ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError,
                        message
                    )
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                    AuthV4Impl.onSignInFinish(
                        result, null, apiName, listener
                    )
                    activity.finish()
                }

                override fun onWebViewFinish(scheme: String?) {
                    LoggerImpl.d(AuthV4.TAG, "showSignIn scheme: $scheme")
                    // The labelled run block lets each branch leave with return@ret, which exits
                    // only this block, so activity.finish() below runs on every path.
                    run ret@{
                        if (scheme == null || scheme.isBlank()) {
                            LoggerImpl.w(AuthV4.TAG, "[showSignIn] webView select error (canceled)")
                            val result = ResultAPI(
                                ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog,
                                "[showSignIn] webView select error (canceled)"
                            )
                            AuthV4Impl.onSignInFinish(result, null, apiName, listener)
                            return@ret
                        }
                        try {
                            // A scheme without an idp query parameter, or with a value
                            // getProviderType cannot map, throws here and is reported as an
                            // unsupported provider type.
                            val idp = Uri.parse(scheme).getQueryParameter("idp")
                                ?: throw Exception("idp is null")
                            val type = AuthV4.ProviderType.getProviderType(idp)
                            LoggerImpl.d(AuthV4.TAG, "showSignIn providerType: $type")
                            type ?: throw Exception("provider type is null")
                            // Only this success path clears the progress flag; the failure paths
                            // in this callback do not touch it.
                            AuthV4Impl.isInProgressSign = false
                            AuthV4Impl.signIn(type, listener)
                        } catch (ex: Exception) {
                            val message = "[showSignIn] webView scheme parse error: $scheme Exception: $ex"

                            LoggerImpl.w(AuthV4.TAG, message)
                            val result = ResultAPI(
                                ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4NotSupportedProviderType, message
                            )
                            AuthV4Impl.onSignInFinish(result, null, apiName, listener)
                        }
                        return@ret
                    }
                    activity.finish()
                }
            }
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // isCalledFinish comes from OnActivityLifecycle; the dialog is dismissed here only when
        // the activity is torn down without finish having been called.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }

}
