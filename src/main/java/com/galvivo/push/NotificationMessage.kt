package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.galvivo.HiveActivity

/**
 * 알림 메시지로 열리는 Activity 입니다.
 * [HiveActivity.attachBaseContext] 를 적용한 뒤 바로 종료합니다.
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
        // Finishes at once, so no screen is shown.
        finish()
    }
}
