/*
 * Defines the base for analytics SDK adapters and a companion that forwards calls to them. Each
 * adapter registers itself in providerMap by type when it is constructed, replacing any earlier
 * adapter of the same type. getInstance returns an adapter only when its SDK class can be loaded,
 * and initializeProviders and onReferrerReceives call it for each type, so the first reference
 * there also creates and registers that adapter. The other broadcast methods iterate providerMap,
 * so they reach only adapters that already exist; calling initializeProviders first fills the map
 * if nothing else has.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {
    /**
     * value is the provider name used to match config keys and names passed to setEnableProvider,
     * both compared ignoring case.
     */
    enum class AnalyticsProviderType(val value: String) {
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer"),
        SINGULAR("Singular")
    }

    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    val providerEvent: MutableMap<String, String> = LinkedHashMap()
    /**
     * Evaluated once on first access and cached, so config providers loaded after that point are
     * not seen.
     */
    val providerJsonObject: JSONObject by lazy {
        getProviderFromHiveConfig()
    }

    internal var isEnable = true
    init {
        // Every created adapter is registered so the companion can broadcast to it
        providerMap[providerType] = this
    }

    /**
     * Scans the config's keys for one equal to providerType.value ignoring case, so a key "adjust"
     * matches ADJUST. If no config is available, no key matches, or reading fails, it returns a
     * new empty JSONObject instead of null.
     */
    open fun getProviderFromHiveConfig(): JSONObject {
        HiveLifecycle.getHiveConfigProviders()?.apply {
            try {
                for (key in keys()) {
                    if (key.equals(providerType.value, ignoreCase = true)) {
                        return getJSONObject(key)
                    }
                }
            } catch (e: Exception) {
            }
        }
        return JSONObject()
    }

    /**
     * The companion's initializeProviders ignores the Boolean result.
     */
    abstract fun init(did: String?, analyticsId: String?): Boolean
    abstract fun sendEvent(eventName: String)
    abstract fun onReferrerReceive(context: Context, intent: Intent)
    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue)

    open fun trackUnder13() {}
    internal open fun onPause() {}
    internal open fun onResume() {}
    open fun setCustomUserId(userId: String?) {}

    companion object {
        private val providerMap = HashMap<AnalyticsProviderType, AnalyticsProviderAdapter>()

        // Checks whether the provider's SDK is present on the classpath
        private fun findClassForName(sdkClassName: String): Boolean {
            // A missing class makes Class.forName throw, which is caught and reported as false.
            return try {
                Class.forName(sdkClassName)
                true
            } catch (e: Exception) {
                false
            }
        }
        /**
         * Returns null when the provider's SDK class is absent. Referencing the adapter object
         * here is what triggers its registration.
         */
        fun getInstance(providerType: AnalyticsProviderType): AnalyticsProviderAdapter? {
            var analyticsProvider: AnalyticsProviderAdapter? = null
            when (providerType) {
                AnalyticsProviderType.ADJUST -> {
                    if (findClassForName("com.adjust.sdk.Adjust")) {
                        analyticsProvider =
                            AnalyticsProviderAdjust
                    }
                }
                AnalyticsProviderType.APPSFLYER -> {
                    if (findClassForName("com.appsflyer.AppsFlyerLib")) {
                        analyticsProvider =
                            AnalyticsProviderAppsFlyer
                    }
                }
                AnalyticsProviderType.SINGULAR -> {
                    if (findClassForName("com.singular.sdk.Singular")) {
                        analyticsProvider =
                            AnalyticsProviderSingular
                    }
                }
            }
            return analyticsProvider
        }

        /**
         * Visits types in enum order (ADJUST, APPSFLYER, SINGULAR) and skips any whose SDK is
         * missing.
         */
        fun initializeProviders(did: String?, analyticsId: String?) {
            for (type in AnalyticsProviderType.values()) {
                val analyticsProvider =
                    getInstance(type)
                analyticsProvider?.init(did, analyticsId)
            }
        }

        fun onReferrerReceives(context: Context, intent: Intent) {
            for (type in AnalyticsProviderType.values()) {
                val analyticsProvider =
                    getInstance(type)
                analyticsProvider?.onReferrerReceive(
                    context,
                    intent
                )
            }
        }

        fun sendEvents(eventName: String) {
            // providerMap is a HashMap, so the order in which adapters receive the event is not
            // defined.
            for (adapter in providerMap.values) {
                adapter.sendEvent(eventName)
            }
        }

        fun sendRevenueEvents(
            eventName: String,
            analyticsRevenue: AnalyticsImpl.AnalyticsRevenue
        ) {
            for (adapter in providerMap.values) {
                adapter.sendRevenueEvent(eventName, analyticsRevenue)
            }
        }

        fun setAgeGateUnder13() {
            for (adapter in providerMap.values) {
                adapter.trackUnder13()
            }
        }

        /**
         * An unknown name, or a type whose adapter is not yet registered, leaves every flag
         * unchanged. For example, "appsflyer" sets the flag only if the AppsFlyer adapter exists.
         */
        fun setEnableProvider(providerName: String, isEnable: Boolean) {
            for (type in AnalyticsProviderType.values()) {
                if (type.value.equals(providerName, ignoreCase = true)) {
                    val adapter: AnalyticsProviderAdapter? = providerMap[type]
                    if (adapter != null) {
                        adapter.isEnable = isEnable
                    }
                }
            }
        }

        fun setCustomUserId(userId: String?) {
            for (adapter in providerMap.values) {
                adapter.setCustomUserId(userId)
            }
        }

        /**
         * Forwards the pause to every registered adapter. The base onPause and onResume do nothing
         * unless a subclass overrides them.
         */
        fun onPaused() {
            for (adapter in providerMap.values) {
                adapter.onPause()
            }
        }

        fun onResumed() {
            for (adapter in providerMap.values) {
                adapter.onResume()
            }
        }
    }
}
