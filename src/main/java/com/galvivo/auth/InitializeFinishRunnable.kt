/*
 * Finishes initialization. When a Hive country is configured, it first records that country
 * together with the checked agreement version. It then passes the result and the optional init
 * result to the internal initialize listener, if one is set.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl

internal class InitializeFinishRunnable(
    private val resultApi: ResultAPI,
    private val authInitResult: Auth.AuthInitResult?
): Runnable {
    override fun run() {
        ConfigurationImpl.hiveCountry?.let {
            AuthImpl.setAgreementCountryAndVersionInfo(it, AuthImpl.checkedAgreementVersion)
        }
        AuthImpl.internalAuthInitializeListener?.onAuthInitialize(resultApi, authInitResult )
    }

}
