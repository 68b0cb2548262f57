/*
 * Wraps a permission-view-data listener and rewrites result codes before passing them on.
 * In-progress and skip codes from either the Auth or the AuthV4 family become SUCCESS results with
 * the Auth code. The callback is logged with the data appended, and then the wrapped listener is
 * called.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class RequestPermissionViewDataListener(
    private val fApiName: String,
    private val listener: Permission.PermissionViewDataListener
): Permission.PermissionViewDataListener{
    override fun onPermissionViewData(
        result: ResultAPI,
        data: Permission.PermissionViewData?
    ) {
        // Local copy so the when block can replace the incoming result.
        var result = result
        when (result.code) {
            ResultAPI.Code.AuthInProgressRequestPermissionViewData, ResultAPI.Code.AuthV4InProgress -> result =
                ResultAPI(
                    ResultAPI.SUCCESS,
                    ResultAPI.Code.AuthInProgressRequestPermissionViewData
                )
            // For example, AuthV4SkipPermissionView is passed on as SUCCESS with
            // AuthSkipPermissionView.
            ResultAPI.Code.AuthSkipPermissionView, ResultAPI.Code.AuthV4SkipPermissionView -> result = ResultAPI(
                ResultAPI.SUCCESS,
                ResultAPI.Code.AuthSkipPermissionView
            )
            else -> {}
        }
        LoggerImpl.apiCallbackLog(
            AuthV4.TAG,
            fApiName,
            result.toString() + (data?.toString() ?: "")
        )
        listener.onPermissionViewData(result, data)
    }

}
