/*
 * Supplies a fresh UsersInfo request on each call through its no-argument constructor, by
 * reflection.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UsersInfo

internal class UsersInfoRequestFactory : (() -> UsersInfo) {
    override fun invoke() = UsersInfo::class.java.newInstance()
}
