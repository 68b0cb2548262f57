/*
 * Turns CheckPermission's bare callback into a yes/no answer. It reads the denied list for
 * Configuration.context at the moment the callback fires, so implementers supply only
 * onRequestPermissionResult.
 */
package com.galvivo.permission

import com.galvivo.Configuration

/**
 * Told when the OS permission request made during setup is answered; isOnceAllowedPermission is
 * true when no requested permission is left denied.
 */
internal interface PermissionCheckListener : CheckPermission.OnAuthCheckPermissionListener {

    fun onRequestPermissionResult(isOnceAllowedPermission: Boolean)

    override fun onAuthCheckPermissionListener() {
        onRequestPermissionResult(CheckPermission.getDeniedPermissionList(Configuration.context).isEmpty())
    }
}
