/*
 * Does the same hand-off as the v1 listener but with a new V4 finish listener. resultCode is
 * dropped and only the agreement flag passes on.
 */
package com.galvivo.auth

/**
 * After the agreement step of initializeV4: hands on to onAgreementUIFinish with
 * InitV4AgreementUiFinishListener.
 */
internal class AfterAgreeListenerV4 : AuthImpl.AfterAgreementListener {
    override fun onFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        AuthImpl.onAgreementUIFinish(isAgreementSuccess, InitV4AgreementUiFinishListener())
    }
}
