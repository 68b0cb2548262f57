/*
 * Gives thin entry points for runtime permission requests and for sharing. Each one logs the call,
 * delegates to PlatformHelperImpl, then logs the return. Results reach the caller only through the
 * supplied listener.
 */
package com.galvivo

import android.annotation.TargetApi

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare

object PlatformHelper {
    val TAG = PlatformHelper::class.java.simpleName

    interface PlatformHelperListener {
        /**
         * isSuccess is nullable, so the listener may get neither true nor false.
         */
        fun onShare(isSuccess: Boolean?)
    }

    interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>)
    }

    /**
     * TargetApi(23) only silences lint for API 23 calls. It adds no runtime version check here.
     */
    @TargetApi(23)
    fun requestUserPermissions(requests: List<String>,
                               listener: RequestUserPermissionsListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.requestUserPermissions(requests, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun share(platformShare: PlatformShare,
              listener: PlatformHelperListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.share(platformShare, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
