/*
 * Main-looper runnable that logs the callback and hands the getProfile listener the result along
 * with the profile list, which may be null when the request failed.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import java.util.ArrayList

internal class GetProfileListRunnable(
    private val apiName: String,
    private val resultApi: ResultAPI,
    private val listener: AuthV4.AuthV4GetProfileListener,
    private val profileInfoList: ArrayList<AuthV4.ProfileInfo>?
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        listener.onAuthV4GetProfile(resultApi, profileInfoList)
    }
}
