/*
 * Handles the broadcast from a fired local-push alarm. It first drops the stored resource for that
 * notice ID. Then, on an IO coroutine, it passes a copy of the intent, marked as not remote,
 * through PushConfig. When the processed intent names an action, it forwards the intent to that
 * action.
 */
package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent


import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocalPushReceiver : BroadcastReceiver() {

    private val TAG: String = "LocalPushReceiver"

    /**
     * Local push Receiver
     */
    override fun onReceive(context: Context, intent: Intent) {
        val initContext: Context
        // Reuses the provider's context once it is initialized; otherwise the application context
        // is stored there for later readers.
        if (HiveCoreInitProvider.isInitialized) {
            initContext = HiveCoreInitProvider.initContext
        } else {
            initContext = context.applicationContext

            /* for save context */
            HiveCoreInitProvider.initContext = initContext
        }

        LoggerImpl.i(TAG, "Local RECEIVE Receive")

        /* remove the stored resource when local push received */
        val getBundle = intent.extras
        // Deleting the stored resource keeps loadConfig from setting this fired alarm again.
        if (getBundle != null) {
            val pushIDStr = getBundle.getString("noticeID")
            if (pushIDStr != null) {
                PushResourceHandler.remove(initContext, pushIDStr)
            }
        }

        // Everything below runs on a coroutine, after onReceive has returned.
        CoroutineScope(Dispatchers.IO).launch(block = {
            val onResult = intent.clone() as Intent?
            onResult?.putExtra("isRemotePush", false)
            val onReceive = PushConfig.setReceiveData(initContext, onResult)
            if (onReceive == null) {
                // setReceiveData may return null, and then nothing more happens.
                // isLocalPushOperation defaults to true when the extra is absent, so only an
                // explicit false stops the flow.
                LoggerImpl.w(TAG, "Push intent is null")
                return@launch
            }

            val isLocalPushOperation = onReceive.getBooleanExtra("isLocalPushOperation", true)
            if (!isLocalPushOperation) return@launch

            LoggerImpl.i(TAG, "setPushType")
            PushConfig.setPushType(initContext, onReceive)


            val broadcastAction: String? = onReceive.getStringExtra("broadcastAction")
            if (broadcastAction != null && !broadcastAction.isBlank()) {
                // A blank or missing broadcastAction skips forwarding. Otherwise, every extra of
                // the processed intent is sent as an implicit broadcast with that action.
                LoggerImpl.i(TAG, "start broadcasting")
                val broadcastIntent = Intent(broadcastAction)
                broadcastIntent.putExtras(onReceive)
                LoggerImpl.i(TAG, "context.getPackageName() : " + initContext.packageName)
                initContext.sendBroadcast(broadcastIntent)
            }
        })
    }

}
