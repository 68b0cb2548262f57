/*
 * Posts app, device, OS, locale, referrer and certification details to the provision add-download
 * path: the constructor adds the keys to jsonData, buildRequest sets the URL, and onResponse wraps
 * the reply in a ProvisionResponse.
 */
package com.prilerex.hiveprotocol.provision

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import util.json.addKey

class AddDownload : Provision() {

    class AddDownloadResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
    /**
     * Read only after onResponse has assigned it.
     */
    lateinit var response: AddDownloadResponse

    /**
     * Keys are added in the constructor, so each instance has them before buildRequest runs.
     */
    init {

        jsonData.addKey(RequestKey.KEY_appid)
        jsonData.addKey(RequestKey.KEY_app_version)
        jsonData.addKey(RequestKey.KEY_country)
        jsonData.addKey(RequestKey.KEY_language)
        jsonData.addKey(RequestKey.KEY_game_language)
        jsonData.addKey(RequestKey.KEY_did)
        jsonData.addKey(RequestKey.KEY_os)
        jsonData.addKey(RequestKey.KEY_os_api_level)
        jsonData.addKey(RequestKey.KEY_os_version)
        jsonData.addKey(RequestKey.KEY_device_model)
        jsonData.addKey(RequestKey.KEY_hive_country)
        jsonData.addKey(RequestKey.KEY_referrer)
        jsonData.addKey(RequestKey.KEY_hive_certification_key)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ProvisionHosts.addDownloadPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = AddDownloadResponse(coreResponse)
    }
}
