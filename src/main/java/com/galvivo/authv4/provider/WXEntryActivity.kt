/*
 * Receives intents aimed at this activity and passes each one to
 * AuthV4ProviderWeChat.onActivityNewIntent, then finishes without showing any UI. A fresh launch
 * is forwarded from onCreate, and delivery to a running instance is forwarded from onNewIntent.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

class WXEntryActivity : Activity() {

    override fun attachBaseContext(newBase: Context?) {
        LoggerImpl.i("MainActivity", "WXEntryActivity::attachBaseContext")
        // If the base context is null, the method returns without calling super.
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase ?: return))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthV4ProviderWeChat.onActivityNewIntent(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.i("MainActivity", "WXEntryActivity::onNewIntent")
        AuthV4ProviderWeChat.onActivityNewIntent(intent)
        finish()
    }
}
