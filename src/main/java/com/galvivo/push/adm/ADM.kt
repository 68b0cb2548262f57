/*
 * Plugs Amazon Device Messaging into BaseRemotePush. initialize records in isEnablePush whether
 * checkForAvailability passes for com.amazon.device.messaging, and calls registerToken only when
 * it does.
 */
package com.galvivo.push.adm

import android.content.Context
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl

/**
 * Remote push through Amazon Device Messaging. It works only where the Amazon messaging service is
 * installed; elsewhere it turns itself off and never sends a token.
 */
class ADM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {

    override fun initialize(userSenderIDs: Array<String>?, cachedAccount: AuthV4Impl.AccountV4) {
        // The base setup runs before the availability check, so it happens even where the service
        // is missing.
        super.initialize(userSenderIDs, cachedAccount)
        isEnablePush = checkForAvailability("com.amazon.device.messaging")
        if (!isEnablePush) {
            LoggerImpl.i(Push.TAG, "[ADM] Amazon Device Messaging is not available.")
            return
        }
        registerToken(null, "initialize")
    }
}
