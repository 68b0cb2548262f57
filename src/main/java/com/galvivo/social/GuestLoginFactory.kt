/*
 * Builds a new GuestLogin request through reflection on its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin

internal class GuestLoginFactory : Function0<GuestLogin> {
    override fun invoke(): GuestLogin = GuestLogin::class.java.newInstance()
}
