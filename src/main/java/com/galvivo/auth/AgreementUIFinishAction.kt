/*
 * Runs when the agreement UI closes. If the stored agreement log flag is not yet marked completed,
 * it sends the agreement to the server and then signals the listener to continue with the PGS
 * login step; otherwise it signals that step straight away.
 */
package com.galvivo.auth

import com.galvivo.base.Property

internal class AgreementUIFinishAction(
    private val listener: AuthImpl.AgreementUIFinishListener?
): () -> Unit{
    override fun invoke() {
        if (AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED != Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)) {
            AuthNetwork.ActiveUser.agreement().requestAsyncDefault {
                if (it.response.isSuccess) {
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                    // On success, both the privacy flag and the log flag are marked completed, so
                    // later calls take the else branch.
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                    Property.INSTANCE.writeProperties()
                    AuthImpl.requestPromotionDownloadInfo()
                    listener?.onFinish(AuthImpl.ON_AGREEMENT_UI_FINISH_REQUEST_PROMOTION_DOWNLOAD_INFO)
                }

                // This runs on success and on failure, so after a successful request the listener
                // gets two onFinish calls: promotion download info first, then PGS login.
                listener?.onFinish(AuthImpl.ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC)
            }
        } else {
            listener?.onFinish(AuthImpl.ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC)
        }
    }

}
