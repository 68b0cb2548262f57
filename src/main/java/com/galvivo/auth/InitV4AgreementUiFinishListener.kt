/*
 * Continues V4 start-up after the agreement UI only for DO_PGS_LOGIN_PROC by calling
 * AuthImpl.pgsLoginProc. Every other result code ends here without a call.
 */
package com.galvivo.auth

/**
 * The last step of initializeV4: DO_PGS_LOGIN_PROC goes on to the login type check (preLogin).
 * The promotion download code needs nothing more here.
 */
internal class InitV4AgreementUiFinishListener : AuthImpl.AgreementUIFinishListener {
    override fun onFinish(resultCode: Int) {
        if (resultCode == AuthImpl.ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC) {
            AuthImpl.pgsLoginProc()
        }
    }
}
