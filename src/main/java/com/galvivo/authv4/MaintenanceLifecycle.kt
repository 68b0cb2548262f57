/*
 * Lifecycle of the activity that hosts one maintenance dialog. On create it shows the entry at
 * index, and on destroy it dismisses the dialog unless the inherited isCalledFinish flag is set.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList

internal class MaintenanceLifecycle(
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val listener: MaintenanceDialog.OnDismissListener
) : OnActivityLifecycle() {

    lateinit var dialog: MaintenanceDialog
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // index must lie within maintenanceInfoList. The dismiss listener finishes this activity
        // and posts the next entry, so a list of three shows index 0, then 1, then 2.
        dialog = MaintenanceDialog(
            activity, maintenanceInfoList[index], (CreateMaintenanceDismissListener(activity, maintenanceInfoList, index, listener))
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
