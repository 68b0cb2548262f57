/*
 * Creates a new GetAgreement request on each call through its no-argument constructor, via
 * reflection.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetAgreement

class GetAgreementFactory: Function0<GetAgreement> {
    override fun invoke(): GetAgreement {
        return GetAgreement::class.java.newInstance()
    }
}
