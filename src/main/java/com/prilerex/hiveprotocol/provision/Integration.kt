/*
 * Builds the provision integration request and applies its answer to shared configuration. The
 * init block registers the request keys into jsonData, and buildRequest points the request at the
 * integration path before handing off to Provision.buildRequest, which fills, signs and encrypts
 * the body. onResponse wraps the reply in IntegrationResponse, whose constructor runs after
 * ProvisionResponse has decrypted and checked the body. It then copies device and country values
 * into Configuration and stores any mirror setting.
 */
package com.prilerex.hiveprotocol.provision

import app.endpoint.EndpointResolver
import app.hive.PropertyRegistry
import app.hive.RequestKey
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.json.addRequestKey
import org.json.JSONArray

class Integration : Provision() {
    /**
     * Set only in onResponse, so reading it before a reply has been handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: IntegrationResponse

    override fun buildRequest(): Request {
        // for assign request.url
        request.url = EndpointResolver.ProvisionHosts.integrationPath

        // The URL must be assigned before this call, since the parent builds the final Request
        // from the current request state.
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = IntegrationResponse(coreResponse)
    }

    init {
        // Only the key names are registered here; their values are filled in later by
        // fillRequestValues when Provision.buildRequest runs.
        addRequestKey(jsonData, RequestKey.KEY_did)
        addRequestKey(jsonData, RequestKey.KEY_appid)
        addRequestKey(jsonData, RequestKey.KEY_device_country)
        addRequestKey(jsonData, RequestKey.KEY_hive_country)
        addRequestKey(jsonData, RequestKey.KEY_language)
        addRequestKey(jsonData, RequestKey.KEY_game_language)
        addRequestKey(jsonData, RequestKey.KEY_app_version)
        addRequestKey(jsonData, RequestKey.KEY_sdk_version)
        addRequestKey(jsonData, RequestKey.KEY_os)
        addRequestKey(jsonData, RequestKey.KEY_os_version)
        addRequestKey(jsonData, RequestKey.KEY_os_api_level)
        addRequestKey(jsonData, RequestKey.KEY_device_model)
        addRequestKey(jsonData, RequestKey.KEY_advertising_id)
        addRequestKey(jsonData, RequestKey.KEY_android_id)
        addRequestKey(jsonData, RequestKey.KEY_mdn)
        addRequestKey(jsonData, RequestKey.KEY_timezone_offset)
        addRequestKey(jsonData, RequestKey.KEY_agreement)
        addRequestKey(jsonData, RequestKey.KEY_download)
        addRequestKey(jsonData, RequestKey.KEY_hive_certification_key)

    }

    @Suppress("unused")
    class IntegrationResponse(coreResponse: Response) :
        Provision.ProvisionResponse(coreResponse) {

        var did = ""
        var maintenance: JSONArray? = null

        init {
            // isSuccess is true only when the parent parsed result_code as 0, so nothing is copied
            // from failed or undecryptable replies.
            if (isSuccess) {
                try {
                    val data = json.optJSONObject("data")
                    data?.let {
                        did = data.optString("did")

                        // optString yields an empty string when hive_country is absent, so a reply
                        // without it sets the stored country to "".
                        Configuration.hiveCountry = data.optString("hive_country")

                        data.optJSONObject("timezone")?.let {
                            Configuration.timezone = it
                        }

                        maintenance = data.optJSONArray("maintenance")

                        // The mirror object is kept as its JSON text, both in Configuration and
                        // under coreconfig.mirror_url in hivecoreconfig.dat, after which write()
                        // is called on that property.
                        data.optJSONObject("mirror")?.also {
                            val mirror = it.toString()

                            Configuration.mirrorUrl = mirror

                            PropertyRegistry.getProperty("hivecoreconfig.dat").let {
                                if (mirror == null) {
                                    it.remove("coreconfig.mirror_url")
                                } else {
                                    it.set("coreconfig.mirror_url", mirror)
                                }
                                it.write()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)

                    // Resetting resultCode to -1 makes isSuccess false for anyone who checks it
                    // after a parsing failure.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
