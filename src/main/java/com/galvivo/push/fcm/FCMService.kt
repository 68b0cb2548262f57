/*
 * Keeps no state of its own. Messages go through PushConfig's pipeline, and tokens go through
 * Property and the FCM instances in PushImpl.remotePushList.
 */
package com.galvivo.push.fcm

import android.content.Intent
import com.galvivo.base.Property
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives Firebase Cloud Messaging: a message's data becomes the push intent PushConfig reads,
 * marked as remote, and is shown as setReceiveData and setPushType decide; a new token is stored
 * and sent to the push server as FCM.initialize does.
 */
class FCMService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val intent = Intent()
        // Every data pair becomes a String extra; notification-payload fields are not copied.
        remoteMessage.data.forEach { (key, value) -> intent.putExtra(key, value) }
        intent.putExtra("isRemotePush", true)
        // The wake lock is taken before the rest of the pipeline runs.
        PushConfig.startPushWakeLock(this)
        // A null from setReceiveData ends handling with nothing shown.
        val onReceive = PushConfig.setReceiveData(this, PushConfig.setReceiveDataNew(this, intent)) ?: return
        // An absent isRemotePushOperation flag counts as true.
        if (!onReceive.getBooleanExtra("isRemotePushOperation", true)) return
        PushConfig.setPushType(this, onReceive)
    }

    override fun onNewToken(token: String) {
        Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
        // Only FCM entries re-register; other remote push types in the list are left alone.
        PushImpl.remotePushList.filterIsInstance<FCM>().forEach { it.registerToken(null, "newToken") }
    }
}
