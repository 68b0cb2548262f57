/*
 * Opens a UI activity hosting the maintenance dialog for one list entry, locked to portrait or
 * landscape sensor orientation to match the most recent activity.
 */
package com.galvivo.authv4

import android.content.Intent
import android.content.pm.ActivityInfo
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util
import java.util.ArrayList

internal class MaintenanceRunnable(
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val listener: MaintenanceDialog.OnDismissListener
) : Runnable {
    override fun run() {
        val intent = Intent()
        // A portrait recent activity gives SCREEN_ORIENTATION_SENSOR_PORTRAIT; anything else gives
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        intent.putExtra(
            "hive_ui_activity_orientation",
            if (Util.isPortrait(HiveActivity.getRecentActivity())) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        )

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, MaintenanceLifecycle(maintenanceInfoList, index, listener))
    }
}
