/*
 * Stores the IdP list from a successful response, marks the IdP list request as executed and
 * continues to sign-in type processing.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Idp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList

object RequestGetIdpListCallback : Function3<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>, Unit> {
    override fun invoke(result: ResultAPI, response: Idp, idpList: ArrayList<AuthV4.ProviderType>) {
        // Reset on every response, whatever the result.
        AuthV4Impl.hasGoogleProvider = false

        if (result.isSuccess) {
            AuthV4Impl.idpList = idpList
        }

        AuthV4Impl.isExecutedGetIDPList = true

        AuthV4Impl.processSignInType()
    }
}
