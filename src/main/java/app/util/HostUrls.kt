/*
 * getBaseUrl reads the property and the zone afresh on every call. resolveUrl appends the path to
 * that base exactly as given, adding no separator.
 */
package app.util

import app.endpoint.EndpointResolver.ServerHosts
import com.prilerex.hivecore.Configuration

/**
 * Base URLs of the platform services. The system property [PLATFORM_URL_PROPERTY]
 * (`hive.platform.url`, e.g. `http://127.0.0.1:PORT`), when set, is the base of every service:
 * that is how runs and tests point the SDK at a loopback stand-in. Without it each service's base
 * is the host of the current zone exactly as the host class holds it.
 */
object HostUrls {

    const val PLATFORM_URL_PROPERTY = "hive.platform.url"

    @JvmStatic
    fun getBaseUrl(hosts: ServerHosts): String {
        val platformUrl = System.getProperty(PLATFORM_URL_PROPERTY)
        if (!platformUrl.isNullOrBlank()) return platformUrl.trimEnd('/')

        return when (Configuration.zone) {
            Configuration.ZoneType.REAL -> hosts.mainHost
            Configuration.ZoneType.SANDBOX -> hosts.secondaryHost
            Configuration.ZoneType.TEST -> hosts.tertiaryHost
            // In DEV, an empty optionalHost falls back to mainHost.
            Configuration.ZoneType.DEV -> hosts.optionalHost.ifEmpty { hosts.mainHost }
        }
    }

    @JvmStatic
    fun resolveUrl(hosts: ServerHosts, path: String): String = getBaseUrl(hosts) + path
}
