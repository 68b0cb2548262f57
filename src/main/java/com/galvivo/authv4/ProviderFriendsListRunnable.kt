/*
 * Logs the API callback and delivers the result to the provider friends listener for the given
 * provider type, with no friends list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ProviderFriendsListRunnable(
    private val apiName: String,
    private val result: ResultAPI,
    private val listener: AuthV4.AuthV4ProviderFriendsListener?,
    private val providerType: AuthV4.ProviderType
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener!!.onGetProviderFriendsList(result, providerType, null)
    }
}
