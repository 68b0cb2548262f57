/*
 * Fetches the allowed domain list from the provision service and, on success, stores it both in
 * memory through Configuration.whitelistDomain and on disk in the hivecoreconfig.dat property
 * store. The list is kept as its JSON text, and a reply without white_list leaves both copies
 * unchanged.
 */
package com.prilerex.hiveprotocol.provision

import app.hive.PropertyRegistry
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import util.json.addKey

class GetWhitelistDomain : Provision() {

	class GetWhitelistDomainResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {

		init {
			if (isSuccess) {
				try {
					val data = json.optJSONObject("data")
					if (data != null) {
						val whiteList = data.optJSONArray("white_list")
						if (whiteList != null) {
							// The array is stored as serialized JSON text, so ["a","b"] becomes
							// the string ["a","b"] in both places.
							val value = whiteList.toString()
							Configuration.whitelistDomain = value

							val property = PropertyRegistry.getProperty("hivecoreconfig.dat")
							if (value == null) {
								property.remove("coreconfig.whitelist_domain")
							} else {
								property.set("coreconfig.whitelist_domain", value)
							}
							// write() runs after set, so the stored copy matches the in-memory
							// value; if it throws, Configuration has already changed and the
							// response is marked failed.
							property.write()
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

	lateinit var response: GetWhitelistDomainResponse

	init {
		jsonData.addKey(RequestKey.KEY_appid)
		jsonData.addKey(RequestKey.KEY_app_version)
		jsonData.addKey(RequestKey.KEY_os)
		jsonData.addKey(RequestKey.KEY_sdk_version)
		jsonData.addKey(RequestKey.KEY_device_country)
		jsonData.addKey(RequestKey.KEY_os_version)
		jsonData.addKey(RequestKey.KEY_os_api_level)
		jsonData.addKey(RequestKey.KEY_timestamp)
		jsonData.addKey(RequestKey.KEY_timezone_offset)
		jsonData.addKey(RequestKey.KEY_hive_certification_key)
	}

	override fun buildRequest(): Request {
		request.url = EndpointResolver.ProvisionHosts.getWhitelistDomainPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response) {
		response = GetWhitelistDomainResponse(coreResponse)
	}
}
