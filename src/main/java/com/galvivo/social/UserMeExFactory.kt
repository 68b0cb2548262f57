/*
 * Builds a new UserMeEx request through reflection on its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeEx

internal class UserMeExFactory : Function0<UserMeEx> {
    override fun invoke(): UserMeEx = UserMeEx::class.java.newInstance()
}
