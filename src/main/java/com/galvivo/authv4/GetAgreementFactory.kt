package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetAgreement
import kotlin.jvm.functions.Function0

/**
 * Builds a new GetAgreement through its no-argument constructor, by reflection.
 */
class GetAgreementFactory: Function0<GetAgreement> {
    override fun invoke(): GetAgreement {
        return GetAgreement::class.java.newInstance()
    }
}
