/*
 * Lets the user pick which player to sign in with on a web page when sign-in hits a conflict, as
 * an activity lifecycle. onCreate builds and shows an AuthV4WebViewDialog that posts postData to
 * the select-IdP path. The dialog's listener turns the page's answer into one of three outcomes:
 * the chosen player goes to AuthV4Impl.selectConflict, a cancel logs out the conflicting provider,
 * and anything else ends sign-in with an error through AuthV4Impl.onSignInFinish. Most outcomes
 * then finish the host activity. onDestroy dismisses the dialog when the activity is torn down
 * without finish having been called.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import app.endpoint.EndpointResolver
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.ui.OnActivityLifecycle

/**
 * The dialog listener captures every constructor value: postData is sent to the page,
 * conflictProviderType picks the provider to log out on cancel, and fApiName and listener tag and
 * receive the final result.
 */
internal class ConflictSelectionLifecycle(
    val postData: String,
    val conflictProviderType: AuthV4.ProviderType,
    val fApiName: String,
    val listener: AuthV4.AuthV4SignInListener
) : OnActivityLifecycle() {


    /**
     * Assigned in onCreate and read in onDestroy, so onCreate must run first; otherwise the
     * lateinit access throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = AuthV4WebViewDialog(
            activity,
            EndpointResolver.AuthHosts.viewSelectIdpPath,
            postData,
            "hive",
            "selectidp",
            AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL,
            object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                // Any page load error ends the flow as a NETWORK failure with
                // AuthV4WebviewDialogError. The two log lines differ only in that the first one
                // includes the failing URL.
                override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {

                    val msg = "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"

                    LoggerImpl.dL(AuthV4.TAG, msg)
                    LoggerImpl.dR(AuthV4.TAG, "[selectLogin] webView Error : errorCode : $errorCode decsription : $description")

                    val result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, msg)
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                    // The listener receives the error before the host activity is closed on the
                    // next line.
                    AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                    activity.finish()
                }

                override fun onWebViewFinish(data: String?) {

                    LoggerImpl.d(AuthV4.TAG, "selectLogin scheme: $data")

                    // Null or blank scheme data counts as a cancel. The conflicting provider is
                    // logged out and ConflictSelectionLogoutListener reports the result.
                    if (data.isNullOrBlank()) {

                        // provider logout
                        val provider = AuthV4ProviderAdapter.getInstance(conflictProviderType)
                        if (provider == null) {
                            val msg = "[selectLogin] this provider type is invalid. : $conflictProviderType"
                            LoggerImpl.w(AuthV4.TAG, msg)

                            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg)
                            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                            return

                        } else {
                            provider.logout(ConflictSelectionLogoutListener(conflictProviderType, fApiName, listener))
                        }

                    } else {

                        // Any exception thrown in this block becomes the same RESPONSE_FAIL result
                        // that an unknown action gets, with the raw data in the message. Examples
                        // are the thrown "select player id is empty." and a playerid that is not a
                        // number.
                        try {

                            // URL Scheme Format
                            // ?action=value&playerid=parameter
                            // success : 계정 선택 성공
                            // cancel : 계정 선탁 취소
                            val uri = Uri.parse(data)
                            // getQueryParameter returns null when the action is absent, and a null
                            // action falls to the final else branch.
                            val action = uri.getQueryParameter("action")

                            if (action == "success") {
                                // For data ending in ?action=success&playerid=1042, playerId is
                                // "1042" and selectConflict gets 1042L. With playerid=abc, toLong
                                // throws and the catch below reports the failure.
                                uri.getQueryParameter("playerid")?.let { playerId ->

                                    // selected account login
                                    AuthV4Impl.isInProgressSign = false
                                    // No onSignInFinish call is made on this path; listener is
                                    // handed on to selectConflict after isInProgressSign is
                                    // cleared.
                                    AuthV4Impl.selectConflict(playerId.toLong(), listener)
                                } ?: throw Exception("select player id is empty.")

                            } else if (action == "cancel") {

                                // cancel : provider logout
                                val provider = AuthV4ProviderAdapter.getInstance(conflictProviderType)

                                if (provider == null) {
                                    val msg = "[selectLogin] this provider type is invalid. : $conflictProviderType"
                                    LoggerImpl.w(AuthV4.TAG, msg)

                                    val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg)
                                    AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                                    return
                                } else {

                                    provider.logout(
                                        object : AuthV4ProviderAdapter.ProviderLogoutListener {
                                            // This inline listener only logs the logout result.
                                            // Whatever that result is, it clears
                                            // recentConflictPlayerInfo and reports CANCELED with
                                            // AuthV4CancelDialog.
                                            override fun onProviderLogoutListener(result: ResultAPI) {

                                                LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout: $result")

                                                AuthV4Impl.recentConflictPlayerInfo = null
                                                val msg = "[selectLogin] webView scheme canceled"
                                                LoggerImpl.w(AuthV4.TAG, msg)

                                                val result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, msg)
                                                AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                                            }
                                        }
                                    )
                                }
                            } else {

                                // Reached for a null or unrecognized action, for example
                                // ?action=close.
                                val msg = "[selectLogin] webView scheme (action) parse error: $action"
                                LoggerImpl.w(AuthV4.TAG, msg)

                                val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidSigninSelection, msg)
                                AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                            }

                        } catch (e: Exception) {

                            val msg = "[selectLogin] webView scheme parse error: $data"
                            LoggerImpl.w(AuthV4.TAG, msg)

                            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidSigninSelection, msg)
                            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                        }
                    }

                    // Finishes the host activity once a result has been dispatched or a logout
                    // started. The invalid-provider branches return early and skip this line.
                    activity?.finish()
                }
            }
        )

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {

        // When isCalledFinish() reports true the dialog is left alone; otherwise it is dismissed
        // before the base class's onDestroy runs.
        if (!isCalledFinish()) {
            dialog.dismiss()
        }

        super.onDestroy(activity)
    }
}
