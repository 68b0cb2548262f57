/*
 * Creates a new GetMaintenance request on each call via reflection on its no-argument constructor.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetMaintenance

class GetMaintenanceFactory: Function0<GetMaintenance> {
    override fun invoke(): GetMaintenance {
        return GetMaintenance::class.java.newInstance()
    }
}
