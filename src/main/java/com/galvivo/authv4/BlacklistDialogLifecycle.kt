/*
 * Shows a dialog for a blacklisted user while an activity lives, and turns its dismissal into a
 * call on the maintenance listener. onCreate builds and shows the dialog, and both dismiss paths
 * finish the host activity before reporting. A plain dismiss forwards the stored result with the
 * blacklist info in a one-element list. A button dismiss maps the action to its own result code
 * and passes no list. onDestroy dismisses the dialog only when isCalledFinish() returns false.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle

class BlacklistDialogLifecycle(private val blacklistInfo: AuthV4Impl.AuthV4MaintenanceInfoInternal,
                               private val listener: AuthV4.AuthV4MaintenanceListener,
                               private val resultApi: ResultAPI) : OnActivityLifecycle() {

    /**
     * Set in onCreate and read in onDestroy, so a destroy without a prior create would throw
     * UninitializedPropertyAccessException.
     */
    internal lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = MaintenanceDialog(activity, blacklistInfo,  object: MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                activity.finish()

                val list = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
                list.add(blacklistInfo)

                listener.onAuthV4Maintenance(resultApi, list)
            }

            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
                activity.finish()

                val result = when(buttonAction) {
                    Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, "")
                    Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, "")
                    Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, "")
                    Auth.AuthMaintenanceActionType.DONE -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, "")
                    else -> ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, "")
                }

                listener.onAuthV4Maintenance(result, null)
            }
        })

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            dialog.dismiss()
        }

        super.onDestroy(activity)
    }
}
