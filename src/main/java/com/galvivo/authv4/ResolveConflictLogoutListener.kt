/*
 * After the conflicting provider logs out, this resets the conflict and sign-in state in
 * AuthV4Impl and reports success to the resolve-conflict listener on the main thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android

//-----------------------------------------------------
// listener
class ResolveConflictLogoutListener(
    val conflictProviderType: AuthV4.ProviderType,
    val listener: AuthV4.AuthV4ResolveConflictListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "[resolveConflict] ${conflictProviderType} logout: $result")

        // 마지막으로 사용된 ConflictPlayerInfo 삭제
        AuthV4Impl.recentConflictPlayerInfo = null
        // 진행 중인 로그인 상태 해제
        AuthV4Impl.isInProgressSign = false

        // Success is reported whatever the logout result was; the incoming result is only logged.
        val msg = "[resolveConflict] $conflictProviderType Success"
        LoggerImpl.w(AuthV4.TAG, msg)
        val newResult = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, msg)
        // The listener is called on the main thread rather than on the logout callback's thread.
        Android.runOnMainThread(ResolveConflictLogoutNotifier(listener, newResult))
    }
}
