/*
 * Builds a new UserModify request through reflection on its no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserModify

internal class UserModifyFactory : Function0<UserModify> {
    override fun invoke(): UserModify = UserModify::class.java.newInstance()
}
