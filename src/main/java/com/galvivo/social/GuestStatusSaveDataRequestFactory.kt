/*
 * Supplies a new GuestStatusSaveData per call through its no-argument constructor, invoked
 * reflectively.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData

internal class GuestStatusSaveDataRequestFactory : Function0<GuestStatusSaveData> {
    override fun invoke(): GuestStatusSaveData {
        return GuestStatusSaveData::class.java.newInstance()
    }
}
