/*
 * Supplies a fresh ProfileGetUser per invocation by reflectively invoking its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.ProfileGetUser

internal class ProfileGetUserRequestFactory : Function0<ProfileGetUser> {

    override fun invoke(): ProfileGetUser {
        return ProfileGetUser::class.java.newInstance()
    }
}
