/*
 * Forwards the permission-check completion callback to the optional init listener as onFinish with
 * code 0.
 */
package com.galvivo.auth

import com.galvivo.permission.CheckPermission

internal class AuthCheckPermissionListener(private val initListener: AuthImpl.AuthInitListener?) : CheckPermission.OnAuthCheckPermissionListener {
    override fun onAuthCheckPermissionListener() {
        initListener?.onFinish(0)
    }
}
