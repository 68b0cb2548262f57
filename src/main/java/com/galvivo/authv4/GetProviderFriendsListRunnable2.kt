/*
 * Logs the stored result as an API callback, then reports it to the friends listener with a null
 * map on whichever thread runs it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class GetProviderFriendsListRunnable2(val fApiName: String, val result: ResultAPI, val listener: AuthV4.AuthV4ProviderFriendsListener, val providerType: AuthV4.ProviderType) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onGetProviderFriendsList(result, providerType, null)
    }
}
