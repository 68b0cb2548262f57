/*
 * Builds a new, empty SocialConnect request by calling its no-argument constructor reflectively.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialConnect

internal class SocialConnectFactory : Function0<SocialConnect> {
    override fun invoke(): SocialConnect = SocialConnect::class.java.newInstance()
}
