/*
 * Connects the Singular SDK to the analytics provider framework, configured from
 * providerJsonObject. init first maps internal event names into providerEvent and then starts
 * Singular, but only when both "@id" and "@key" are non-blank. Plain events are sent under their
 * mapped names. Revenue is sent as a "__iap__" JSON event that carries purchase details plus a
 * SHA-1 hash over the market, server, transaction, product, profile and analytics ids. All sending
 * methods do nothing unless isEnable is true.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.singular.sdk.SingularInstallReceiver
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AnalyticsProviderSingular : AnalyticsProviderAdapter(AnalyticsProviderType.SINGULAR) {

    // "events" holds either an array of "event" objects or a single "event" object
    private val events: JSONArray by lazy {
        (providerJsonObject.optJSONObject("events")
            ?.run {
                optJSONArray("event") ?: JSONArray().also { array ->
                    optJSONObject("event")?.let { array.put(it) }
                }
            } ?: JSONArray())
    }

    private val ID: String by lazy {
        "@id".let {
            providerJsonObject.optString(it, "")
        } ?: ""
    }
    private const val KEY_id = "@id"


    private val KEY: String by lazy {
        "@key".let {
            providerJsonObject.optString(it, "")
        } ?: ""
    }

    private const val KEY_key = "@key"
    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    private fun setProviderEventData() {
        if (events.length() > 0) {
            var i = 0
            while (i < events.length()) {
                with(events) {
                    optJSONObject(i)?.run {
                        try {
                            val eventName = getString(KEY_name)
                            val eventKey = getString(KEY_value)

                            if (!eventName.isBlank()) {
                                if (!eventKey.isBlank()) {
                                    providerEvent[eventName] = eventKey
                                }
                            }
                        } catch(e: Exception) {
                        }
                    }
                }

                i++
            }
        }
    }

    override fun init(did: String?, analyticsId: String?): Boolean {

        setProviderEventData()


        if (ID.isBlank() || KEY.isBlank()) {
            return false
        }
        else {

            val config = SingularConfig(
                ID,
                KEY
            )
            // Singular's SDK logging follows the app's Logger setting.
            if (Logger.loggingEnabled) {
                config.withLoggingEnabled()
            }
            val context = HiveCoreInitProvider.initContext
            Singular.init(context, config)
            // An unset FCM token is passed on as "".
            val token = Property.INSTANCE.getValue("push.regid_fcm", "")
            Singular.setFCMDeviceToken(token)
            return true
        }
    }


    /**
     * Only events mapped in providerEvent reach Singular, under the mapped name.
     */
    override fun sendEvent(eventName: String) {
        if (isEnable && !providerEvent.isNullOrEmpty()) {
            providerEvent[eventName]?.let { name ->
                Singular.event(name)
            }
        }
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable) {
            val userData = HiveLifecycle.account
            val serverId = Configuration.serverId
            // Null ids become "" so neither the hash input nor the map carries the text "null".
            val profileId = userData.vid ?: ""
            val transId = analyticsRevenue.refId ?: ""
            val productId = analyticsRevenue.pid ?: ""
            val analyticsId = Configuration.analyticsId

            // Concatenation order matters for the hash, e.g. serverId "s1", transId "t9",
            // productId "p2", profileId "v5", analyticsId "a7" give "googles1t9p2v5a7", hashed as
            // UTF-8 bytes.
            val hashed = String.format("%s%s%s%s%s%s", "google", serverId, transId, productId, profileId, analyticsId).toByteArray(charset("UTF-8")).let {
                Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.SHA1, it)
            }

            // Quantity is fixed at 1, the price fills both "r" and "pp", and eventName is not
            // used.
            with(
                mutableMapOf(
                    "pcc" to analyticsRevenue.currency,
                    "r" to analyticsRevenue.priceDouble,
                    "pk" to transId,
                    "pn" to analyticsRevenue.title,
                    "pc" to "Inapp_Item",
                    "pq" to 1,
                    "pp" to analyticsRevenue.priceDouble,

                    "market" to "google",
                    "server" to serverId,
                    "psku" to productId,
                    "pvid" to profileId,
                    "haid" to analyticsId,
                    "hashsha1" to hashed
                )
            ) {
                val revenueEventName = "__iap__"
                val name: String = revenueEventName
                try {
                    val extraArgsJson = JSONObject()
                    var i = 0
                    // mutableMapOf keeps insertion order, so the i-th key and i-th value lists
                    // line up; org.json's put with a null value stores nothing, so a null currency
                    // or title is omitted.
                    while (i < this.size) {
                        val key: String = this.keys.toList().get(i)
                        val value = this.values.toList().get(i)
                        extraArgsJson.put(key, value)
                        i++
                    }
                    Singular.eventJSON(name, extraArgsJson)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun setCustomUserId(userId: String?) {
        if (isEnable) {
            // A null or blank id sends an empty string to Singular, not null.
            if (userId?.takeIf { it.isNotBlank() } != null) {
                Singular.setCustomUserId(userId)
            } else {
                Singular.setCustomUserId("")
            }
        }
    }

    /**
     * The under-13 flag is forwarded only while the provider is enabled.
     */
    override fun trackUnder13() {
        if (isEnable) {
            Singular.trackingUnder13()
        }
    }

    /**
     * Hands the install referrer broadcast to Singular's own receiver.
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
        val af = SingularInstallReceiver()
        af.onReceive(context, intent)
    }
}
