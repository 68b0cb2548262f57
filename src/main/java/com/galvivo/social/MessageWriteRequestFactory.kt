/*
 * Returns a new MessageWrite per invocation, built reflectively from its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite

internal class MessageWriteRequestFactory : Function0<MessageWrite> {

    override fun invoke(): MessageWrite {
        return MessageWrite::class.java.newInstance()
    }
}
