/*
 * Fetches agreement state from the provision service and, while parsing the reply, updates shared
 * state: SessionTimes from the HTTP Date header and Configuration from the data object. Header
 * parsing runs on every reply, apart from the isSuccess check, and its failure never changes the
 * result code. On success the response also exposes hive_country, the terms review URL, and the
 * raw agreement and maintenance arrays.
 */
package com.prilerex.hiveprotocol.provision

import android.os.SystemClock
import app.hive.RequestKey
import app.hive.SessionTimes
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import util.json.addKey

class GetAgreement : Provision() {

	class GetAgreementResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
		var hiveCountry = ""
		var termsUrl = ""
		var agreements: JSONArray? = null
		var maintenance: JSONArray? = null

		init {
			// Take the server time from the HTTP "Date" header
			try {
				val dateHeader = coreResponse.header.get("Date")
				val clientTime =
					if (dateHeader != null) {
						// Locale.US keeps English day and month names parseable whatever the
						// device locale is; a header that does not match throws ParseException,
						// which is only logged.
						val dateFormat = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US)
						val date = dateFormat.parse(dateHeader)
						if (date != null) Timestamp(date.time) else null
					} else null

				if (clientTime != null) {
					// Both fields are set together and only when parsing succeeded, pairing the
					// elapsed-realtime clock reading with the server time.
					SessionTimes.startMillis = SystemClock.elapsedRealtime()
					SessionTimes.startTimestamp = clientTime
				}
			} catch (e: Exception) {
				Logger.logHiveProtocol("$e", Logger.LogType.Warning)
			}

			if (isSuccess) {
				try {
					val data = json.optJSONObject("data")
					if (data != null) {
						hiveCountry = data.optString("hive_country")
						// optString gives an empty string when hive_country is absent, so
						// Configuration.hiveCountry is then set to empty.
						Configuration.hiveCountry = hiveCountry

						val timeZone = data.optJSONObject("timezone")
						if (timeZone != null) {
							Configuration.timezone = timeZone
						}

						val tempAgreements = data.optJSONArray("agreement")
						if (tempAgreements != null) {
							agreements = tempAgreements
							for (index in 0 until tempAgreements.length()) {
								// Non-object entries are skipped; if several terms entries have
								// non-blank review URLs, the last one wins.
								val agreement = tempAgreements.optJSONObject(index) ?: continue
								val type = agreement.optString("type")
								val url = agreement.optString("review_url")

								when (type) {
									"terms" -> if (url.isBlank() == false) {
										termsUrl = url
									}
								}
							}
						}

						maintenance = data.optJSONArray("maintenance")

						// A missing company gives an empty string and missing indexes give 0.
						Configuration.company = data.optString("company")
						Configuration.companyIndex = data.optInt("company_index")
						Configuration.appindex = data.optInt("appindex")
					}
				} catch (e: Exception) {
					Logger.logHiveProtocol("$e", Logger.LogType.Warning)
					// Configuration fields written before the exception keep their new values.
					resultCode = -1
					resultMsg = "[Exception] $e"
				}
			}
		}
	}

	lateinit var response: GetAgreementResponse

	init {
		jsonData.addKey(RequestKey.KEY_appid)
		jsonData.addKey(RequestKey.KEY_did)
		jsonData.addKey(RequestKey.KEY_is_exist_mdn)
		jsonData.addKey(RequestKey.KEY_mdn)
		jsonData.addKey(RequestKey.KEY_agreement)
		jsonData.addKey(RequestKey.KEY_hive_certification_key)
	}

	override fun buildRequest(): Request {
		request.url = EndpointResolver.ProvisionHosts.getAgreementPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response) {
		response = GetAgreementResponse(coreResponse)
	}

}
