/*
 * Wires the AppsFlyer SDK into the analytics provider framework, driven by the provider's JSON
 * settings in providerJsonObject. init must run first: it fills providerEvent from the "events"
 * list, then starts the SDK with the "@key" value. After that, sendEvent, sendRevenueEvent and
 * setCustomUserId act only while isEnable is true. sendEvent passes on only names mapped in
 * providerEvent, under their mapped AppsFlyer names, while revenue always goes out as
 * "af_purchase".
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.SingleInstallBroadcastReceiver
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import org.json.JSONArray

object AnalyticsProviderAppsFlyer : AnalyticsProviderAdapter(AnalyticsProviderType.APPSFLYER) {

    // "events" holds either an array of "event" objects or a single "event" object
    private val events: JSONArray by lazy {
        (providerJsonObject.optJSONObject("events")
            ?.run {
                // optJSONArray gives null when "event" is a single object, so that object is
                // wrapped in a one-element array; a missing "events" yields an empty array, e.g.
                // {"event":{"@name":"login","@value":"af_login"}} becomes one element.
                optJSONArray("event") ?: JSONArray().also { array ->
                    optJSONObject("event")?.let { array.put(it) }
                }
            } ?: JSONArray())
    }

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


        // Without a key no SDK call is made and the provider reports failed initialization.
        if (KEY.isBlank()) {
            Log.i("HIVE", "AppsFlyer key empty ")
            return false
        } else {
            val context = HiveCoreInitProvider.initContext

            // AppsFlyer init..
            val conversionListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {
                // Conversion data is only logged, one debug line per attribute; the other
                // callbacks ignore their input.
                override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                    for (attrName in conversionData.keys) Log.d(
                        "HIVE",
                        "attribute: " + attrName + " = " + conversionData[attrName]
                    )
                }

                override fun onConversionDataFail(errorMessage: String) {
                }

                override fun onAppOpenAttribution(attributionData: MutableMap<String, String>) {
                }

                override fun onAttributionFailure(errorMessage: String) {
                }
            }

            AppsFlyerLib.getInstance().init(KEY, conversionListener, context.applicationContext)

            //Activity or Application
            HiveActivity.run {
                // The SDK is started only when HiveActivity already holds an activity, using that
                // activity's application.
                if (isActivityInitialized()) {
                    AppsFlyerLib.getInstance().start(recentActivity.application)
                }
            }

            AppsFlyerLib.getInstance().logEvent(context, null, null)
            // The stored FCM registration id, or "" when unset, is sent as the uninstall-tracking
            // token.
            AppsFlyerLib.getInstance().updateServerUninstallToken(context.applicationContext, Property.INSTANCE.getValue("push.regid_fcm", ""))

            return true
        }
    }

    /**
     * Hands the install referrer broadcast to AppsFlyer's own receiver.
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
        val af: SingleInstallBroadcastReceiver = SingleInstallBroadcastReceiver()
        af.onReceive(context, intent)
    }

    override fun sendEvent(eventName: String) {
        // Names absent from providerEvent are dropped; e.g. "login" mapped to "af_login" is logged
        // as "af_login" with an empty parameter map.
        if (isEnable && !providerEvent.isNullOrEmpty()) {
            providerEvent[eventName]?.let { name ->
                val eventValue: MutableMap<String, Any?> = HashMap()
                AppsFlyerLib.getInstance().logEvent(HiveCoreInitProvider.initContext, name, eventValue)
            }
        }
    }

    /**
     * eventName is not used; nullable revenue fields are left out of the map rather than sent as
     * null.
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable) {
            val eventValue: MutableMap<String, Any?> = HashMap()
            eventValue["af_revenue"] = analyticsRevenue.priceDouble // 결제 금액
            analyticsRevenue.currency?.also {
                eventValue["af_currency"] = it  // 통화
            }
            eventValue["af_quantity"] = analyticsRevenue.itemCount  // 아이템수
            analyticsRevenue.description?.also {
                eventValue["af_content"] = it   // 설명
            }
            analyticsRevenue.refId?.also {
                eventValue["af_receipt_id"] = it    // transaction_id
            }
            analyticsRevenue.pid?.also {
                eventValue["custsom_product_id"] = it
            }
            analyticsRevenue.title?.also {
                eventValue["af_content_type"] = it     // product_title
            }
            AppsFlyerLib.getInstance().logEvent(HiveCoreInitProvider.initContext, "af_purchase", eventValue)
        }
    } // sendRevenueEvent


    override fun setCustomUserId(userId: String?) {
        if (isEnable) {
            // A null or blank id clears the customer user id by passing null.
            if (userId?.takeIf { it.isNotBlank() } != null) {
                AppsFlyerLib.getInstance().setCustomerUserId(userId)
            } else {
                AppsFlyerLib.getInstance().setCustomerUserId(null)
            }
        }
    }

}
