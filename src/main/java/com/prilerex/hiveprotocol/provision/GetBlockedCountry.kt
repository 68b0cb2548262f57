/*
 * Queries the provision blocked-country path with app id, timestamp and timezone offset, and on
 * success copies hive_country and timezone from the reply's data object into Configuration while
 * keeping the maintenance array on the response. Parsing errors are logged and turn the response
 * into a failure with resultCode -1.
 */
package com.prilerex.hiveprotocol.provision

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONArray
import util.json.addKey

class GetBlockedCountry : Provision() {

    class GetBlockedCountryResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var maintenance: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        // Null when data has no maintenance array.
                        maintenance = data.optJSONArray("maintenance")
                        // A missing hive_country writes an empty string, whereas timezone is only
                        // replaced when the reply holds a timezone object, so a reply without one
                        // keeps the previous value.
                        Configuration.hiveCountry = data.optString("hive_country")

                        val timezone = data.optJSONObject("timezone")
                        if (timezone != null) {
                            Configuration.timezone = timezone
                        }
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetBlockedCountryResponse

    init {
        jsonData.addKey(RequestKey.KEY_appid)
        jsonData.addKey(RequestKey.KEY_timestamp)
        jsonData.addKey(RequestKey.KEY_timezone_offset)
        jsonData.addKey(RequestKey.KEY_hive_certification_key)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ProvisionHosts.getBlockedCountryPath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = GetBlockedCountryResponse(coreResponse)
    }
}
