/*
 * Receives the outcome of a gamer ID check and picks the next sign-in step. On failure it ends
 * sign-in with the failed result. When login is required it opens a UI activity hosting the gamer
 * ID dialog for the given signature and URL. Otherwise it signs in directly with the provider's
 * token, or an empty string if there is none.
 */
package com.galvivo.authv4

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.ui.HiveUiActivity

class GamerIdSignInCallback(private val provider: AuthV4ProviderAdapter, private val fApiName: String, private val listener: AuthV4.AuthV4SignInListener) : Function4<ResultAPI, Boolean, String, String, Unit> {
    override fun invoke(result: ResultAPI, requiredLogin: Boolean, signature: String, url: String) {
        if (result.isSuccess) {
            if (requiredLogin) {
                val intent = Intent()
                intent.putExtra("hive_ui_clear_background", true)
                HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, GamerIdActivityLifecycle(provider, signature, url, fApiName, listener))
            } else {
                AuthV4Impl.internalSignInProvider(provider, provider.userToken ?: "", fApiName, "", listener)
            }
        } else {
            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
        }
    }
}
