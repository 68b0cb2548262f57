/*
 * Supplies a new GetPolicy request instance built reflectively from its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetPolicy

internal class GetPolicyFactory: Function0<GetPolicy> {
    override fun invoke(): GetPolicy {
        return GetPolicy::class.java.newInstance()
    }
}
