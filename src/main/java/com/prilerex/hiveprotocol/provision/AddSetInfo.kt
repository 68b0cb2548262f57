/*
 * Posts player, server, agreement, device and download info to the provision add-set-info path:
 * init adds the keys to jsonData, buildRequest sets the URL, and onResponse keeps the reply as a
 * ProvisionResponse.
 */
package com.prilerex.hiveprotocol.provision

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import util.json.addKey

class AddSetInfo : Provision() {

    class AddSetInfoResponse(coreResponse: Response) : ProvisionResponse(coreResponse)

    lateinit var response: AddSetInfoResponse

    /**
     * Unlike AddDownload, this set includes player_id, server_id, sdk_version and the agreement,
     * device and download keys, and omits app_version, device_model, referrer and the OS keys.
     */
    init {
        jsonData.addKey(RequestKey.KEY_appid)
        jsonData.addKey(RequestKey.KEY_country)
        jsonData.addKey(RequestKey.KEY_language)
        jsonData.addKey(RequestKey.KEY_game_language)
        jsonData.addKey(RequestKey.KEY_did)
        jsonData.addKey(RequestKey.KEY_hive_country)
        jsonData.addKey(RequestKey.KEY_player_id)
        jsonData.addKey(RequestKey.KEY_server_id)
        jsonData.addKey(RequestKey.KEY_sdk_version)
        jsonData.addKey(RequestKey.KEY_agreement)
        jsonData.addKey(RequestKey.KEY_device)
        jsonData.addKey(RequestKey.KEY_download)
        jsonData.addKey(RequestKey.KEY_hive_certification_key)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ProvisionHosts.addSetInfoPath

        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = AddSetInfoResponse(coreResponse)
    }
}
