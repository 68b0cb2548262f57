/*
 * Runs after a provider profile fetch. If the provider reports being logged in, its image and name
 * are uploaded for the player and the upload result goes to callback; otherwise the fetch result
 * is passed to callback unchanged.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

class UploadProfileListener(
    private val provider: AuthV4ProviderAdapter, private val playerInfo: AuthV4.PlayerInfo,
    private val callback: (ResultAPI) -> Unit
) :
    AuthV4ProviderAdapter.ProviderGetProfileListener {
    override fun onProviderGetProfileListener(result: ResultAPI) {
        // A missing image or name is sent as an empty string, and the fetch result itself is not
        // used on this path.
        if (provider.isLogIn) {
            // 유저 프로파일 업로드
            AuthV4Network.ProfileApi.upload(
                playerInfo, provider.idpType,
                provider.userProfileImage ?: "",
                provider.userName ?: ""
            ) { rspResult, _ ->
                LoggerImpl.d("[" + provider.idpType + "] uploadProfile: " + rspResult)
                callback.invoke(rspResult)
            }
        } else {
            LoggerImpl.w("[" + provider.idpType + "] uploadProfile ignored: " + result)
            callback.invoke(result)
        }
    }
}
