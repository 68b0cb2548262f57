/*
 * After any logout callback, whatever its result, resets lifecycle state, deletes the property
 * file, and clears AuthImpl's initialization flag and in-memory state.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

internal class ResetLogoutListener : Auth.AuthLogoutListener {
    override fun onAuthLogout(result: ResultAPI) {
        HiveLifecycle.onReset()
        Property.INSTANCE.deletePropertyFile()
        AuthImpl.isInitialize = false
        AuthImpl.memoryReset()
    }
}
