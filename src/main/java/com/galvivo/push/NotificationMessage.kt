package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.galvivo.HiveActivity

/**
 * 알림 메시지로 열리는 Activity 입니다.
 * With [HiveActivity.attachBaseContext] applied, it records the tapped push for
 * PushImpl.sendPushCallback, sends its opens log, starts the game with the push's extras and ends.
 */
class NotificationMessage : Activity() {
    private val TAG = "NotificationMessage"

    override fun attachBaseContext(newBase: Context?) {
        // With a null base, the super call is skipped and nothing is attached.
        if (newBase != null) {
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.extras ?: Bundle()
        PushConfig.saveReceivedPush(this, data)
        PushNetwork.opens(data, OpensResultLogger)
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it.putExtras(data)) }
        // Finishes at once, so no screen is shown.
        finish()
    }
}
