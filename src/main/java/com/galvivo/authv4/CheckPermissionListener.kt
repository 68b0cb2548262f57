/*
 * Reacts to the auth permission check finishing: it marks the check as done when allowed, then
 * moves on to fetching the whitelist domain.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl

internal class CheckPermissionListener : CheckPermission.OnAuthCheckPermissionListener {
    override fun onAuthCheckPermissionListener() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4] onAuthCheckPermissionListener")

        /**
         * 1. HivePermissionViewOn == true 이거나
         * 2. 권한 팝업이 호출되었어야 checked 동작
         */
        if (PermissionImpl.hasCalledRequestPermissionViewData() || ConfigurationImpl.hivePermissionViewOn) CheckPermission.checked()

        // This runs whether or not checked() was called, so the flow continues even when no
        // permission popup was shown.
        AuthV4Impl.requestGetWhitelistDomain()
    }
}
