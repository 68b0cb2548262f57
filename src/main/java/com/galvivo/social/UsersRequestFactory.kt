/*
 * Supplies a new Users request on each call through reflective no-argument instantiation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.Users

internal class UsersRequestFactory : (() -> Users) {
    override fun invoke() = Users::class.java.newInstance()
}
