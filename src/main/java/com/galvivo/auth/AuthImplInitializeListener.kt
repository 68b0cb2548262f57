/*
 * Wraps a caller's initialize listener so that AuthImpl's shared state is updated before the
 * caller hears the result. The in-progress flag is cleared on every outcome. Initialization is
 * marked done, and transfer readiness, lifecycle providers and analytics are set up, only on
 * success.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle

internal class AuthImplInitializeListener(
    private val fApiName: String,
    private val initializeListener: Auth.AuthInitializeListener?
) : Auth.AuthInitializeListener {
    override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) {
        AuthImpl.isInProgressInitialize = false

        if (result.isSuccess) {
            // 초기화 관련 데이터 세팅
            AuthImpl.isInitialize = true
            AnalyticsImpl.setTransferReadyState(true)

            HiveLifecycle.onInitializeFinished(ConfigurationImpl.providersFromHiveConfig)

            // initialize analytics
            AnalyticsImpl.initialize(authInitResult?.did ?: "", Configuration.analyticsId)
        }

        // The caller's callback is posted to the main looper, so it runs on the UI thread after
        // all the state changes above.
        Handler(
            Looper.getMainLooper()
        ).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            initializeListener?.onAuthInitialize(result, authInitResult)
        }
    }
}
