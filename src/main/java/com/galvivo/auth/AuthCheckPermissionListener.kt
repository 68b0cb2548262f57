package com.galvivo.auth

/**
 * Reports completion to the init listener with 0. A null listener makes this a no-op.
 */
internal class AuthCheckPermissionListener(private val initListener: AuthImpl.AuthInitListener?) : ()->Unit {
    override fun invoke() {
        initListener?.onFinish(0)
    }
}
