/*
 * Forwards the agreement step's outcome to AuthImpl.onAgreementUIFinish with a new v1 finish
 * listener. resultCode is ignored; only isAgreementSuccess goes on.
 */
package com.galvivo.auth

/**
 * After the agreement step of initializeV1 (shown, skipped or not needed): hands on to
 * onAgreementUIFinish with InitV1AgreementUiFinishListener.
 */
internal class AfterAgreeListener : AuthImpl.AfterAgreementListener {
    override fun onFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        AuthImpl.onAgreementUIFinish(isAgreementSuccess, InitV1AgreementUiFinishListener())
    }
}
