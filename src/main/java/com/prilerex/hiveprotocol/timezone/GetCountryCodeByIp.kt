/*
 * Asks the server for the country code of the caller's IP. buildRequest sets the country-code URL
 * and then defers to JsonBodyRequest, and onResponse wraps the reply in CountryCodeResponse. That
 * wrapper parses the code and also stores it in Configuration.hiveCountry. response is lateinit
 * and throws if read before onResponse has run.
 */
package com.prilerex.hiveprotocol.timezone

import app.endpoint.EndpointResolver
import app.protocol.JsonBodyRequest
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

internal class GetCountryCodeByIp : JsonBodyRequest() {

    class CountryCodeResponse(coreResponse: Response) : JsonBodyRequest.JsonResultResponse(coreResponse) {
        var countryCode = ""

        init {
            // Parses only successful replies, so otherwise countryCode stays "" and Configuration
            // is left untouched.
            if (isSuccess) {
                try {
                    // If "timezone" is absent, nothing is set. If only country_code is absent,
                    // optString yields "", and that is still written to Configuration.hiveCountry.
                    json.optJSONObject("timezone")?.also {
                        countryCode = it.optString("country_code")
                        Configuration.hiveCountry = countryCode
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    // Turns a parse failure into resultCode -1 and puts the exception text in
                    // message for callers.
                    resultCode = -1
                    message = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: CountryCodeResponse

    override fun buildRequest(): Request {

        request.url = EndpointResolver.CountryCodeHosts.countryCodeByIpPath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = CountryCodeResponse(coreResponse)
    }
}
