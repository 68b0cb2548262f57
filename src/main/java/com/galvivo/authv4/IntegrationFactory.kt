/*
 * Supplies a new Integration request instance, created reflectively from its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.Integration

internal class IntegrationFactory: Function0<Integration> {
    override fun invoke(): Integration {
        return Integration::class.java.newInstance()
    }
}
