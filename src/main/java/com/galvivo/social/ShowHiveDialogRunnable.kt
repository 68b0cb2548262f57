/*
 * Resolves the dialog URL from the type and vid, sending a null vid as an empty string. It then
 * launches a HiveUiActivity over the most recent activity with a cleared background, handing it a
 * ShowHiveDialogLifecycle that shows the dialog.
 */
package com.galvivo.social

import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.SocialHive
import com.galvivo.ui.HiveUiActivity

class ShowHiveDialogRunnable(private val hiveDialogType: SocialHive.HiveDialogType, private val vid: String?, private val additionalInfo: String?, private val listener: SocialHive.ShowHiveDialogListener) : Runnable {

    override fun run() {
        val url = SocialHiveImpl.findShowHiveDialogUrl(hiveDialogType, vid ?: "")

        val parameter = Intent()
        parameter.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), parameter, ShowHiveDialogLifecycle(additionalInfo, hiveDialogType, url, listener))

    }
}
