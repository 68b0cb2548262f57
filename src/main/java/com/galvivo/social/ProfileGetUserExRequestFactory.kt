/*
 * Creates a new ProfileGetUser each time, calling its no-argument constructor through reflection.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.ProfileGetUser

internal class ProfileGetUserExRequestFactory : Function0<ProfileGetUser> {

    override fun invoke(): ProfileGetUser {
        return ProfileGetUser::class.java.newInstance()
    }
}
