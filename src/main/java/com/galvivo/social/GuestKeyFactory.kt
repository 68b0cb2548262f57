/*
 * Builds a new GuestKey request through reflection on its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestKey

internal class GuestKeyFactory : Function0<GuestKey> {
    override fun invoke(): GuestKey = GuestKey::class.java.newInstance()
}
