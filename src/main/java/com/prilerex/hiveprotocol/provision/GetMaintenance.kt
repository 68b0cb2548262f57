/*
 * Asks the provision maintenance path for maintenance info, sending app, language, device, time,
 * country and server keys; unlike the other provision replies here, its response touches no shared
 * Configuration and only keeps the maintenance array.
 */
package com.prilerex.hiveprotocol.provision

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONArray
import util.json.addKey

class GetMaintenance : Provision() {

    class GetMaintenanceResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * It is null alike for a failed reply, a missing data object, or a missing array, so null
         * alone does not tell these cases apart.
         */
        var maintenance: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        maintenance = data.optJSONArray("maintenance")
                    }
                } catch (e: Exception) {
                    // The exception is caught inside init, so construction still completes and the
                    // failure shows through resultCode -1 and resultMsg.
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetMaintenanceResponse

    init{
        jsonData.addKey(RequestKey.KEY_appid)
        jsonData.addKey(RequestKey.KEY_language)
        jsonData.addKey(RequestKey.KEY_game_language)
        jsonData.addKey(RequestKey.KEY_did)
        jsonData.addKey(RequestKey.KEY_timezone_offset)
        jsonData.addKey(RequestKey.KEY_timestamp)
        jsonData.addKey(RequestKey.KEY_hive_country)
        jsonData.addKey(RequestKey.KEY_server_id)
        jsonData.addKey(RequestKey.KEY_hive_certification_key)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ProvisionHosts.getMaintenancePath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = GetMaintenanceResponse(coreResponse)
    }
}
