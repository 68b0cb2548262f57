/*
 * Produces a fresh MessageNotiCount on each invocation through reflection on its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount

internal class MessageNotiCountRequestFactory : Function0<MessageNotiCount> {

    override fun invoke(): MessageNotiCount {
        return MessageNotiCount::class.java.newInstance()
    }
}
