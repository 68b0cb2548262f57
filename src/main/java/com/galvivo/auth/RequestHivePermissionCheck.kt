/*
 * Runs after the auth permission check. It marks the check as done when permission view data was
 * already requested or the Hive permission view is switched on. It then reports completion to the
 * listener with 0 in every case.
 */
package com.galvivo.auth

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl

internal class RequestHivePermissionCheck(
    private val listener: CheckPermission.RequestHivePermissionListener
): CheckPermission.OnAuthCheckPermissionListener {
    override fun onAuthCheckPermissionListener() {
        if (PermissionImpl.hasCalledRequestPermissionViewData() || ConfigurationImpl.hivePermissionViewOn) {
            CheckPermission.checked()

        }

        listener.onCompleteCheckPermission(0)
    }
}
