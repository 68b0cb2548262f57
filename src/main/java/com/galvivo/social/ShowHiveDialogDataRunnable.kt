/*
 * Looks up the dialog URL for the type and vid, sending a null vid as an empty string. It then
 * launches a HiveUiActivity over the most recent activity with hive_ui_clear_background set, and
 * the ShowHiveDialogDataLifecycle builds and shows the dialog.
 */
package com.galvivo.social

import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.SocialHive
import com.galvivo.ui.HiveUiActivity

internal class ShowHiveDialogDataRunnable(private val hiveDialogType: SocialHive.HiveDialogType, private val vid: String?, private val additionalInfo: String?, private val listener: SocialHive.ShowHiveDialogDataListener) : Runnable
{
    override fun run() {
        val url = SocialHiveImpl.findShowHiveDialogUrl(hiveDialogType, vid ?: "")

        val parameter = Intent()
        parameter.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), parameter, ShowHiveDialogDataLifecycle(additionalInfo, hiveDialogType, url, listener))

    }
}
