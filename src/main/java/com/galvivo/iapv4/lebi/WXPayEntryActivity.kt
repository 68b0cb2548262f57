/*
 * Holds a short-lived entry activity that forwards each incoming intent to LebiOnWXPay and closes
 * itself, plus a static order id that setOrderId stores for later reads.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

/**
 * This activity never stays open: it passes its starting intent and each new intent to
 * LebiOnWXPay, then finishes.
 */
class WXPayEntryActivity: Activity() {
    companion object {
        /**
         * The companion state lives for the whole process and is shared by every instance; it
         * stays null until setOrderId is called.
         */
        internal var mOrderId: String? = null
        fun setOrderId(orderId: String) {
            mOrderId = orderId
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::attachBaseContext")
        // The base context is wrapped through HiveActivity before the framework attaches it.
        if (newBase != null) {
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::onNewIntent")
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }
}
