/*
 * Runs when the profile request at the end of sign-in returns. If the first profile matches, it
 * copies the returned name and image onto playerInfo, then saves and publishes it. It then runs
 * the sign-in side effects for lifecycle, push, promotion and the analytics user id. Finally it
 * sends the listener call either through the GDPR check or straight onto the main looper.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList

/**
 * Finishes sign-in once the profile request returns. A failed profile lookup does not fail the
 * sign-in.
 */
internal class SignInProfileCallback(
    val playerInfo: AuthV4.PlayerInfo,
    val fApiName: String,
    val result: ResultAPI,
    val listener: AuthV4.AuthV4SignInListener?,
) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(getProfileResult: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        // A successful call with a null or empty list is handled the same as a failed one.
        if (getProfileResult.isSuccess && !profileInfoList.isNullOrEmpty()) {
            // Only the first entry is compared, and only a matching player id updates name and
            // image.
            val myProfile = profileInfoList[0]
            if (playerInfo.playerId == myProfile.playerId) {
                playerInfo.playerName = myProfile.playerName
                playerInfo.playerImageUrl = myProfile.playerImageUrl

                // Persisted before publishing to AuthV4Impl, so a restart sees the same updated
                // name and image.
                val playerInfoSerialized = playerInfo.serialize()
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoSerialized)
                Property.INSTANCE.writeProperties()

                // Published only on a match; otherwise AuthV4Impl.playerInfo is left as it was.
                AuthV4Impl.playerInfo = playerInfo
            }
        }

        // These steps run whether or not the profile lookup succeeded.
        HiveLifecycle.onSignIn(AuthV4Impl.accountV4)

        PushImpl.onLogin()
        PromotionImpl.isLoggedIn = true
        PromotionImpl.requestNavigation()

        AnalyticsImpl.setCustomUserId(playerInfo.playerId.toString())

        // Players with a HIVE provider entry reach the listener only after the GDPR agreement
        // check.
        if (playerInfo.providerInfoData[AuthV4.ProviderType.HIVE] != null) {
            // The original sign-in result is passed on, so the listener gets that result, not the
            // profile lookup's.
            AuthV4Impl.checkGDPRAgreement(playerInfo, SignInGdprCheckCallback(fApiName, result, listener, playerInfo))
        } else {
            // Same listener call as the GDPR path, without waiting for a check.
            AuthV4Impl.mainLooperHandler.post(SignInWithoutProfileRunnable(fApiName, result, listener, playerInfo))
        }

        // Both are posts, so these logs are sent before the listener runs.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        AnalyticsImpl.activateConCurrentUserLog()
    }
}
