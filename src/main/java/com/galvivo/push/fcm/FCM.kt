/*
 * Runs the shared BaseRemotePush setup, then fetches the Firebase token asynchronously, stores it
 * and registers it. initialize returns before the token arrives.
 */
package com.galvivo.push.fcm

import android.content.Context
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Remote push through Firebase Cloud Messaging: stores the sender ids, fetches the device token,
 * keeps it under PushKeys.REGID_FCM and sends it to the push server.
 */
class FCM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {

    override fun initialize(userSenderIDs: Array<String>?, cachedAccount: AuthV4Impl.AccountV4) {
        super.initialize(userSenderIDs, cachedAccount)
        if (userSenderIDs != null) {
            PushConfig.saveSenderIDs(context, userSenderIDs)
        }
        // Set before the token request, so it is in place when registerToken runs from the
        // listener.
        packageName = context.packageName
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful || task.result.isNullOrBlank()) {
                LoggerImpl.w(Push.TAG, "[FCM] token fetch failed: ${task.exception}")
                isRequireSendToken = true
                return@OnCompleteListener
            }
            // The token is stored first and then registered; FCMService.onNewToken follows the
            // same order for later tokens.
            Property.INSTANCE.setValue(PushKeys.REGID_FCM, task.result)
            registerToken(null, "initialize")
        })
    }
}
