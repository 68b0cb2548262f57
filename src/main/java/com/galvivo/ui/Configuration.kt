package com.galvivo.ui

import android.content.Context
import org.json.JSONObject
import java.util.Locale

/**
 * Holds the service settings used by the UI, as well as the UI theme.
 */
object Configuration : ConfigurationContract.UI
{
    // Service connect timeout, in seconds.
    val connectTimeoutSeconds: Int?
        get() = serviceConfiguration?.connectTimeoutSeconds

    // Available UI themes.
    enum class HiveTheme(val value : String)
    {
        hiveLight("hiveLight"),
        hiveDark("hiveDark");

        // Convenience accessor for lower case string.
        val lowerCaseValue: String
            get() = value.lowercase(Locale.US)
    }

    // Null until setService is called. Until then every service-backed property here returns null.
    private var serviceConfiguration : ConfigurationContract.Service? = null

    val gameLanguage : String?
        get() = serviceConfiguration?.serviceGameLanguage

    // Defaults to hiveLight. It does not depend on the service, so setService leaves it unchanged.
    var hiveTheme : HiveTheme = HiveTheme.hiveLight

    // Context provided by the service for resource access.
    val resourceContext: Context?
        get() = serviceConfiguration?.serviceResourceContext

    // CI JSONObject provided by the service.
    val jsonObjectCI: JSONObject?
        get() = serviceConfiguration?.serviceJSONObjectCI

    /**
     * Set internal variable serviceConfiguration
     */
    override fun setService(service: ConfigurationContract.Service)
    {
        // Replaces any earlier service. The getters read through this field on each access, so
        // they reflect the new service at once.
        serviceConfiguration = service
    }
}
