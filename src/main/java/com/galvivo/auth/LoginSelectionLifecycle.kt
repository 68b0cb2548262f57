/*
 * Hosts a login-center selection dialog inside an activity lifecycle. The dialog's web view
 * reports a selection string. A non-blank value goes to AuthImpl.requestUpdate with the same
 * listener and fApiName. A null or blank value shows a Hive logout dialog and, once that dialog
 * reports back, ends the login as canceled. In both cases the hosting activity is finished as soon
 * as the selection arrives, before the posted logout dialog runs.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal class LoginSelectionLifecycle(private val dialogData: String, private val postData: String, private val listener: Auth.AuthLoginListener, private val fApiName: String) : OnActivityLifecycle() {
    private lateinit var dialog: LoginCenterSelectDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = LoginCenterSelectDialog(activity, dialogData, postData, object : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
            override fun onWebViewFinish(select: String?) {
                if (select == null || select.isBlank()) {
                    // Posting to the main looper defers the logout dialog until after
                    // activity.finish below, and the dialog is shown on
                    // HiveActivity.recentActivity rather than on the finishing activity.
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            SocialDialog.logoutHive(HiveActivity.recentActivity, object : SocialHive.ShowHiveDialogDataListener {
                                override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                                    LoggerImpl.w(Auth.TAG, "[selectLogin] webView select error (canceled)")

                                    // memory cache
                                    AuthImpl.loginType = Auth.LoginType.AUTO
                                    // The in-progress flag is cleared before onLoginFinish is
                                    // called, and the cancel is reported as login type GUEST with
                                    // a null account.
                                    AuthImpl.isLoginInProgress = false

                                    AuthImpl.onLoginFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthCanceled, "[selectLogin] webView select error (canceled)"), Auth.LoginType.GUEST, null, null, fApiName, listener)
                                }
                            }).show()
                        }
                    })
                } else {
                    AuthImpl.requestUpdate(select, listener, fApiName)
                }
                activity.finish()
            }
        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
