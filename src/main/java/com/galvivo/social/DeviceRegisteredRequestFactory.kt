/*
 * Builds a fresh DeviceRegistered through its no-argument constructor, called reflectively, each
 * time the factory is invoked.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceRegistered

internal class DeviceRegisteredRequestFactory : Function0<DeviceRegistered> {

    override fun invoke(): DeviceRegistered {
        return DeviceRegistered::class.java.newInstance()
    }
}
