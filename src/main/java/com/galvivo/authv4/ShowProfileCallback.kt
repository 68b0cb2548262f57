/*
 * Continues a profile request after a session lookup, carrying localPlayerInfo and playerId
 * through to AuthV4Impl.internalShowProfile, which gets the most recent activity. A failed lookup
 * instead posts ShowProfileFailureRunnable on the main looper and stops.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class ShowProfileCallback(
    val fApiName: String,
    val localPlayerInfo: AuthV4.PlayerInfo,
    val playerId: Long,
    val listener: AuthV4.AuthV4ShowProfileListener
) : Function4<@kotlin.ParameterName(name = "result") ResultAPI, @kotlin.ParameterName(name = "getSession") GetSession, @kotlin.ParameterName(name = "hiveSession") String, @kotlin.ParameterName(name = "memberSession") String, Unit> {

    override fun invoke(resultApi: ResultAPI, getSession: GetSession, hiveSession: String, memberSession: String) {
        if (resultApi.isFailure) {
            AuthV4Impl.mainLooperHandler.post(ShowProfileFailureRunnable(fApiName, resultApi, listener))
            return
        }

        // The session pair is saved and written only for a success with a non-blank hiveSession,
        // with memberSession stored as given. This branch and the fall-through below both show the
        // profile with the same arguments, so saving is the only difference between them.
        if (resultApi.isSuccess && hiveSession.isNotBlank()) {
            // hiveSession 이 null 이거나 공백인 경우에는 resultApi 가 성공이어도 세션을 저장하지 않는다.
            Property.INSTANCE.apply {
                setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                writeProperties()
            }

            AuthV4Impl.internalShowProfile(fApiName, HiveActivity.getRecentActivity(), localPlayerInfo, playerId, listener)
            return
        }

        // 성공이여도 hiveSession 이 null 인 경우
        AuthV4Impl.internalShowProfile(fApiName, HiveActivity.getRecentActivity(), localPlayerInfo, playerId, listener)
    }
}
