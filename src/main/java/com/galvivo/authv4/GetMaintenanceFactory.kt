package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetMaintenance
import kotlin.jvm.functions.Function0

/**
 * Builds a new GetMaintenance through its no-argument constructor, by reflection.
 */
class GetMaintenanceFactory: Function0<GetMaintenance> {
    override fun invoke(): GetMaintenance {
        return GetMaintenance::class.java.newInstance()
    }
}
