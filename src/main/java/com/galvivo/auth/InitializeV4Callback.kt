/*
 * Ignores the permission step's resultCode and always asks AuthImpl for the agreement with a new
 * V4 listener.
 */
package com.galvivo.auth

/**
 * After the permission step of initializeV4: requests the agreement, which goes on through
 * InitV4GetAgreementListener.
 */
internal class InitializeV4Callback : AuthImpl.AuthInitListener {
    override fun onFinish(resultCode: Int) {
        AuthImpl.requestGetAgreement(InitV4GetAgreementListener())
    }
}
