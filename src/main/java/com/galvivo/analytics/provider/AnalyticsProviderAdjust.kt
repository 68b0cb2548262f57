/*
 * Reads an Adjust setup from the provider JSON and turns it into Adjust SDK calls. init first
 * fills providerEvent with name-to-token pairs from the configured events. It then builds an
 * AdjustConfig from the key, the zone and an optional app secret, and starts the SDK. Later sends
 * look up an internal event name in providerEvent and track the matching Adjust token. Pause and
 * resume are passed on only while isEnable is true.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import org.json.JSONArray
import org.json.JSONObject

/**
 * 애널리틱스 Adjust
 */

object AnalyticsProviderAdjust: AnalyticsProviderAdapter(AnalyticsProviderType.ADJUST) {
    /**
     * Each value is read from providerJsonObject on first use and is "" when the attribute is
     * absent.
     */
    private val KEY by lazy { providerJsonObject.optString(KEY_key, "") }
    private val SECRET_ID by lazy { providerJsonObject.optString(KEY_secretId, "") }
    private val INFO1 by lazy { providerJsonObject.optString(KEY_info1, "") }
    private val INFO2 by lazy { providerJsonObject.optString(KEY_info2, "") }
    private val INFO3 by lazy { providerJsonObject.optString(KEY_info3, "") }
    private val INFO4 by lazy { providerJsonObject.optString(KEY_info4, "") }

    // "event" may hold either an array of events or a single event object
    private val events:JSONArray by lazy{
        val json: JSONObject? = providerJsonObject.optJSONObject(KEY_events)

        var jsonArray = json?.optJSONArray(KEY_event)

        // With no array under "event", a single object there becomes a one-item array; with
        // neither, or with no "events" object, the array stays empty.
        if(jsonArray == null){
            jsonArray = JSONArray()

            val item = json?.optJSONObject(KEY_event)
            if(item != null)
            {
                jsonArray.put(item)
            }
        }

        jsonArray
    }


    private const val KEY_event = "event"
    private const val KEY_events = "events"

    private const val KEY_key = "@key"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    private const val KEY_secretId = "@secretId"
    private const val KEY_info1 = "@info1"
    private const val KEY_info2 = "@info2"
    private const val KEY_info3 = "@info3"
    private const val KEY_info4 = "@info4"

    override fun init(did: String?, analyticsId: String?): Boolean{

        // Runs before the key check, so the event table is filled even when init then returns
        // false.
        setProviderEventData()


        if (KEY.isBlank()) {
            Log.i("HIVE", "Adjust key empty ")
            return false
        }

        val context = HiveCoreInitProvider.initContext

        val adjustConfig =
            AdjustConfig(
                context,
                KEY,
                when (Configuration.zone) {
                    // Only the REAL zone reports to production; every other zone goes to sandbox.
                    Configuration.ZoneType.REAL -> AdjustConfig.ENVIRONMENT_PRODUCTION
                    else -> AdjustConfig.ENVIRONMENT_SANDBOX
                }
            )

        if(!TextUtils.isEmpty(did)) {
            Adjust.addSessionCallbackParameter("did", did)
        }

        // The secret is set only when all five parts are present, and each must be integer text
        // because toLong parses it.
        if(!TextUtils.isEmpty(SECRET_ID) && !TextUtils.isEmpty(INFO1) && !TextUtils.isEmpty(INFO2) && !TextUtils.isEmpty(INFO3) && !TextUtils.isEmpty(INFO4)) {
            adjustConfig?.setAppSecret(
                SECRET_ID.toLong(),
                INFO1.toLong(),
                INFO2.toLong(),
                INFO3.toLong(),
                INFO4.toLong()
            )
            Log.i("HIVE", "<Adjust> setAppSecret value set.")
        }
        else{
            Log.i("HIVE", "<Adjust> more than one of setAppSecret value is empty.")
        }

        Adjust.onCreate(adjustConfig)
        // The push token comes from the stored "push.regid_fcm" property, or "" when none is
        // stored.
        Adjust.setPushToken(Property.INSTANCE.getValue("push.regid_fcm", ""), context)

        return true
    }

    private fun setProviderEventData() {
        val size = events.length()
        if(size > 0) {
            for (i in 0 until size){
                val jsonObject: JSONObject? = events.optJSONObject(i)
                if(jsonObject != null){
                    // A missing @name or @value makes getString throw, and that entry is skipped;
                    // for example, {"@name":"login","@value":"abc123"} maps login to the token
                    // abc123.
                    try {
                        val name = jsonObject.getString(KEY_name)
                        val value = jsonObject.getString(KEY_value)

                        if(!name.isBlank() && !value.isBlank())
                        {
                            providerEvent.put(name, value)
                        }
                    } catch (e: Exception) { }
                }
            }
        }
    }

    override fun onPause() {
        if (isEnable) {
            Adjust.onPause()
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        // Forwarded whether or not isEnable is set.
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    override fun onResume() {
        if (isEnable) {
            Adjust.onResume()
        }
    }

    override fun sendEvent(eventName: String) {
        if (isEnable && !providerEvent.isEmpty()) {
            // Names with no mapped token are dropped without any Adjust call.
            providerEvent[eventName]?.also {
                Adjust.trackEvent(AdjustEvent(it))
            }
        }
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable) {
            // Only events mapped in providerEvent are tracked, and the order id is taken from
            // refId.
            providerEvent[eventName]?.also {
                val adjustEvent = AdjustEvent(it)
                adjustEvent.setRevenue(analyticsRevenue.priceDouble, analyticsRevenue.currency)
                adjustEvent.setOrderId(analyticsRevenue.refId)
                Adjust.trackEvent(adjustEvent)
            }
        }
    }

    override fun setCustomUserId(userId: String?) {
        // A null or empty id removes the vid parameter instead of setting it.
        if (!TextUtils.isEmpty(userId)) {
            Adjust.addSessionCallbackParameter("vid", userId)
        } else {
            Adjust.removeSessionCallbackParameter("vid")
        }
    }
}
