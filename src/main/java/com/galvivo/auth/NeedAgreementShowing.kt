/*
 * Opens the UserAgreeDialog activity from the configured application context. It passes the
 * agreement version, the agreement URL and the extra agreement URL from a GetAgreement response as
 * intent extras.
 */
package com.galvivo.auth

import android.content.Intent
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.galvivo.Configuration
import lib.util.startActivity

internal class NeedAgreementShowing(
    private val response: GetAgreement.GetAgreementResponse
): Runnable {
    override fun run() {
        startActivity(
            Configuration.context,
            Intent(Configuration.context, UserAgreeDialog::class.java).apply {
                putExtra("agreement_version", response.version)
                putExtra("url", response.url)
                putExtra("agreement_ex_url", response.agreementExUrl)
            }
        )
    }
}
