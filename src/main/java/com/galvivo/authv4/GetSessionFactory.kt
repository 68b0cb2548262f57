/*
 * Creates a new GetSession request on each call through its no-argument constructor, via
 * reflection.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession

class GetSessionFactory : Function0<GetSession> {
    override fun invoke(): GetSession {
        return GetSession::class.java.newInstance()
    }
}
