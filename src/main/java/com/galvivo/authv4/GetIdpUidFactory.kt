/*
 * Creates a new GetIdpUid request object reflectively through its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetIdpUid

internal class GetIdpUidFactory: Function0<GetIdpUid> {
    override fun invoke(): GetIdpUid {
        return GetIdpUid::class.java.newInstance()
    }
}
