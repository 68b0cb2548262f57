/*
 * Returns a new AddSetInfo on each call by reflectively calling its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddSetInfo

class AddSetInfoFactory: Function0<AddSetInfo> {
    override fun invoke(): AddSetInfo {
        return AddSetInfo::class.java.newInstance()
    }
}
