/*
 * Runnable that opens the market selection UI: it launches a HiveUiActivity from the most recent
 * activity, sets a clear background through an intent extra, and attaches
 * MarketSelectionActivityCallback to show the dialog.
 */
package com.galvivo.iapv4

import android.content.Intent
import android.os.Handler
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.ui.HiveUiActivity

internal class MarketSelectionLauncher(private val selectUrl: String,
                                       private val body: String,
                                       private val handler:Handler,
                                       private val listener: IAPV4MarketInfoListener) : Runnable {
    override fun run() {
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, MarketSelectionActivityCallback(selectUrl, body, handler, listener))
    }
}
