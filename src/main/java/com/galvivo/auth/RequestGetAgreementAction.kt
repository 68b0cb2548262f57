/*
 * Handles the GetAgreement reply. A non-blank review URL is saved to properties, and the response
 * is then passed to the listener with status 1 whether or not the URL was saved.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.galvivo.base.Property

internal class RequestGetAgreementAction(
    private val listener: AuthImpl.GetAgreementListener
): (GetAgreement) -> Unit{
    override fun invoke(it: GetAgreement) {
        if (!it.response.reviewUrl.isBlank()) {
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_REVIEW_URL, it.response.reviewUrl)
            Property.INSTANCE.writeProperties()
        }
        listener.onFinish(1, it.response)
    }

}
