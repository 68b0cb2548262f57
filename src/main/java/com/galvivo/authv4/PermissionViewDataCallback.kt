/*
 * Wraps a permission view data listener so that results reach it with normalised codes, after an
 * API callback log entry.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class PermissionViewDataCallback(private val fApiName: String, private val listener: Permission.PermissionViewDataListener) : Permission.PermissionViewDataListener {
    override fun onPermissionViewData(result: ResultAPI, viewData: Permission.PermissionViewData?) {
        var result = result
        // The old and V4 in-progress codes both become a success with AuthV4InProgress. The two
        // skip codes both become a success with AuthV4SkipPermissionView. Any other result passes
        // through unchanged.
        when (result.code) {
            ResultAPI.Code.AuthInProgressRequestPermissionViewData, ResultAPI.Code.AuthV4InProgress -> result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4InProgress)
            ResultAPI.Code.AuthSkipPermissionView, ResultAPI.Code.AuthV4SkipPermissionView -> result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView)
            else -> {
            }
        }

        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString() + (viewData?.toString() ?: ""))

        listener.onPermissionViewData(result, viewData)
    }
}
