/*
 * Builds a new, empty UserMeNotification request by calling its no-argument constructor
 * reflectively.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeNotification

internal class UserMeNotificationFactory : Function0<UserMeNotification> {
    override fun invoke(): UserMeNotification = UserMeNotification::class.java.newInstance()
}
