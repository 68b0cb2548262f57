/*
 * Ignores the permission step's resultCode and always asks AuthImpl for the agreement with a new
 * v1 listener.
 */
package com.galvivo.auth

/**
 * After the permission step of initializeV1: requests the agreement, which goes on through
 * InitV1GetAgreementListener.
 */
internal class InitializeV1Callback : AuthImpl.AuthInitListener {
    override fun onFinish(resultCode: Int) {
        AuthImpl.requestGetAgreement(InitV1GetAgreementListener())
    }
}
