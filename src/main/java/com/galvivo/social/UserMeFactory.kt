/*
 * Builds a new UserMe request through reflection on its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMe

internal class UserMeFactory : Function0<UserMe> {
    override fun invoke(): UserMe = UserMe::class.java.newInstance()
}
