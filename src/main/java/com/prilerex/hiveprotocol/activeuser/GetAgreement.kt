/*
 * Requests the agreement state from a gateway host and updates shared state while parsing the
 * reply. It records the server's Date header as the session start in SessionTimes. It also copies
 * the app index, country, timezone and company values into Configuration. The request side follows
 * the same pattern as the other request types: key list in init, url in buildRequest, and a new
 * response object on each onResponse.
 */
package com.prilerex.hiveprotocol.activeuser

import android.os.SystemClock
import app.hive.RequestKey
import app.hive.SessionTimes
import app.endpoint.EndpointResolver
import app.net.signing.Md5SignedRequest
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale
import lib.util.addRequestKey

class GetAgreement : Md5SignedRequest() {

    init {
        jsonData.addRequestKey(RequestKey.KEY_agreement_sms)
        jsonData.addRequestKey(RequestKey.KEY_agreement_version)
        jsonData.addRequestKey(RequestKey.KEY_api)
        jsonData.addRequestKey(RequestKey.KEY_appid)
        jsonData.addRequestKey(RequestKey.KEY_country)
        jsonData.addRequestKey(RequestKey.KEY_did)
        jsonData.addRequestKey(RequestKey.KEY_game_language)
        jsonData.addRequestKey(RequestKey.KEY_hive_country)
        jsonData.addRequestKey(RequestKey.KEY_language)
        jsonData.addRequestKey(RequestKey.KEY_mdn)
        jsonData.addRequestKey(RequestKey.KEY_platform)
        jsonData.addRequestKey(RequestKey.KEY_server_id)
        jsonData.addRequestKey(RequestKey.KEY_timezone)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.GatewayHosts.gatewayUrl3
        return super.buildRequest()
    }

    lateinit var response : GetAgreementResponse
    override fun onResponse(coreResponse: Response) {
        response = GetAgreementResponse(coreResponse)
    }

    class GetAgreementResponse(coreResponse: Response) : Md5SignedRequest.EncryptedResponse(coreResponse) {

        var show = -1
        var version = -1
        var url = ""
        var reviewUrl = ""
        var scheme = ""

        var agreementExState = -1
        var agreementExUrl = ""

        init {
            /** Set Session Info **/
            try {
                // Session times are taken from the Date header even when the reply is not a
                // success.
                val serverTime = coreResponse.header["Date"]
                if (serverTime != null) {
                    // The pattern reads an HTTP-style date with English day and month names, and
                    // Locale.US keeps parsing independent of the device locale. A mismatch throws,
                    // is logged, and leaves SessionTimes untouched.
                    val sdfServer = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US)
                    val serverTimeDate = sdfServer.parse(serverTime)
                    if (serverTimeDate != null) {
                        val serverTimestamp = Timestamp(serverTimeDate.time)
                        // Pairs the server time with elapsedRealtime, which is unaffected by
                        // changes to the device clock, so the two values form one reference point
                        // taken at the same moment.
                        SessionTimes.startMillis = SystemClock.elapsedRealtime()
                        SessionTimes.startTimestamp = serverTimestamp
                    }
                }
            } catch (e : Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
            }

            if (isSuccess) {
                try {
                    val agreement = json.optJSONObject("agreement")
                    if (agreement != null) {
                        // Inside a present agreement object, missing keys give optInt's 0 and
                        // optString's empty string, not the -1 defaults. A value of -1 remains
                        // only when agreement is absent or the reply failed.
                        show = agreement.optInt("show")
                        version = agreement.optInt("version")
                        url = agreement.optString("url")
                        reviewUrl = agreement.optString("review_url")
                        scheme = agreement.optString("scheme")
                    }

                    val agreementEx = json.optJSONObject("agreement_ex")
                    if (agreementEx != null) {
                        // agreementExState ends as 1 when the object is present and 0 when it is
                        // absent. It stays -1 on a failed reply.
                        agreementExState = 1
                        agreementExUrl = agreementEx.optString("url")
                    } else
                        agreementExState = 0

                    // set app_index
                    val appIndex = json.optInt("appindex")
                    // These Configuration writes happen on every successful reply. appindex,
                    // hiveCountry, company and companyIndex are overwritten with 0 or an empty
                    // string when their keys are missing, while timezone only changes if an object
                    // is present.
                    Configuration.appindex = appIndex
                    Configuration.hiveCountry = json.optString("hive_country")
                    val timezoneObj  = json.optJSONObject("timezone")
                    if(timezoneObj!=null)
                        Configuration.timezone = timezoneObj
                    Configuration.company = json.optString("company")
                    Configuration.companyIndex = json.optInt("company_index")
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    errorCode = -1;
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }
}
