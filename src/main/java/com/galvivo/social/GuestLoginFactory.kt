package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin
import kotlin.jvm.functions.Function0

internal class GuestLoginFactory : Function0<GuestLogin> {
    /**
     * Each call reflectively builds a new instance; a missing no-arg constructor throws.
     */
    override fun invoke(): GuestLogin = GuestLogin::class.java.newInstance()
}
