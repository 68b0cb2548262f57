/*
 * When invoked, passes code 0 to the optional listener's onFinish.
 */
package com.galvivo.auth

internal class AuthCheckPermissionFinish(private val initListener: AuthImpl.AuthInitListener?) : () -> Unit {
    override fun invoke() {
        initListener?.onFinish(0)
    }
}
