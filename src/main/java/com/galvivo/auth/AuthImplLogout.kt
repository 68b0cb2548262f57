/*
 * Handles the server's logout reply by clearing the stored guest and account ids, id types and
 * session keys. It then branches on whether the current account has a non-blank uid. If it does, a
 * HiveUiActivity hosts a logout dialog, and a LogoutHiveDataListener carries the API name and the
 * caller's listener onward. If it does not, the current account and login type are reset and
 * success is reported through AuthImpl.onLogoutFinish.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.prilerex.hiveprotocol.logincenter.Logout
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.social.SocialDialog
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

internal class AuthImplLogout(
    private val fApiName:  String,
    private val listener: Auth.AuthLogoutListener?
    ): (Logout) -> Unit{
    override fun invoke(it: Logout) {
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")

        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")

        // All cleared values are written in one step, before either branch runs.
        Property.INSTANCE.writeProperties()

        // pgs is null when there is no current account or its uid is null, and false when the uid
        // is blank; both cases go to the else branch.
        AuthImpl.currentAccount?.uid?.isNotBlank().let { pgs ->
            if (pgs == true) {
                HiveUiActivity.launch(HiveActivity.recentActivity, object: OnActivityLifecycle() {
                    // Assigned in onCreate; onDestroy reads it, so it depends on onCreate having
                    // run first.
                    lateinit var socialDialog: SocialDialog

                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        socialDialog = SocialDialog.logoutHive(activity, LogoutHiveDataListener(fApiName, listener, activity))
                        socialDialog.show()
                    }

                    override fun onDestroy(activity: Activity) {
                        // The dialog is dismissed here only when isCalledFinish is false.
                        if (!isCalledFinish) {
                            socialDialog.dismiss()
                        }
                        super.onDestroy(activity)
                    }
                })
            } else {
                // Resets the in-memory session to a signed-out state with the default ACCOUNT
                // login type before success is reported.
                AuthImpl.currentAccount = null
                AuthImpl.loginType = Auth.LoginType.ACCOUNT

                AuthImpl.onLogoutFinish(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[logout] success"
                    ), fApiName, listener

                )
            }
        }
    }

}
