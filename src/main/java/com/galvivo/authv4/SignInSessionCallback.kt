/*
 * Handles the session request during sign-in. A failed result or a blank hive session posts
 * SignInSessionFailRunnable. Otherwise it stores the hive and member sessions and writes the
 * properties.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

/**
 * Sign-in session callback. Failures are reported to the listener. Successes are only persisted
 * here.
 */
internal class SignInSessionCallback(
    val fApiName: String,
    val listener: AuthV4.AuthV4SignInListener?,
) : Function4<ResultAPI, GetSession, String, String, Unit> {
    override fun invoke(resultApi: ResultAPI, getSession: GetSession, hiveSession: String, memberSession: String) {
        // A success carrying a blank hive session counts as a failure.
        if (!resultApi.isSuccess || hiveSession.isBlank()) {
            // Posted so the listener runs on the main looper, with a null player.
            AuthV4Impl.mainLooperHandler.post(SignInSessionFailRunnable(
                fApiName = fApiName,
                resultApi = resultApi,
                listener = listener
            ))
            return
        }

        // memberSession is saved even when blank, because only hiveSession is checked.
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
        Property.INSTANCE.writeProperties()
    }
}
