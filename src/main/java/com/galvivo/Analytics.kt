/*
 * Forwards analytics calls to AnalyticsImpl and logs most of them first through
 * LoggerImpl.apiCalledLog under TAG, keeping no state of its own. TrackingType supplies the
 * provider string passed to AnalyticsImpl.setEnableProvider, so setEnableTracker and
 * setEnableTrackerWithName reach the same call, one with an enum value and one with a raw name.
 * Tracker carries one provider's settings and an event map. remainAnalyticsLogCount is read from
 * AnalyticsImpl on every access.
 */
package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import org.json.JSONObject

object Analytics {
    /**
     * Resolves to the simple class name "Analytics" and is the tag for every apiCalledLog call
     * here.
     */
    val TAG = Analytics::class.java.simpleName

    /**
     * value is the exact string handed to setEnableProvider; for example, APPSFLYER passes
     * "AppsFlyer".
     */
    enum class TrackingType(val value: String) {
        SINGULAR("Singular"),
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer")
    }

    class Tracker(trackingType: TrackingType,
                  name: String,
                  id: String,
                  key: String) : DataModel() {
        /**
         * These defaults are overwritten in init by the constructor arguments, while the secret
         * fields and trackerEvents keep their initial values until set.
         */
        var trackingType: TrackingType = TrackingType.SINGULAR
        var name: String = ""
        var id: String = ""
        var key: String = ""
        var secretId: String? = null
        var secretInfo1: String? = null
        var secretInfo2: String? = null
        var secretInfo3: String? = null
        var secretInfo4: String? = null
        var trackerEvents: MutableMap<String, String> = HashMap()

        init {
            this.trackingType = trackingType
            this.name = name
            this.id = id
            this.key = key
        }
    }

    /**
     * Has a getter and no backing field, so each read queries AnalyticsImpl again.
     */
    val remainAnalyticsLogCount: Int
        get() = AnalyticsImpl.remainAnalyticsLogCount()

    /**
     * Returns AnalyticsImpl's result unchanged and, unlike sendEvent, makes no apiCalledLog call.
     */
    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {
        "logData = %s".format(logData)

        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        "logData = %s".format(logData)

        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    fun sendEvent(event: String) {
        LoggerImpl.apiCalledLog(TAG, "event = %s".format(event))

        AnalyticsImpl.sendEvent(event)
    }

    /**
     * Goes through sendEvent rather than AnalyticsImpl directly, so the predefined event is logged
     * like any other.
     */
    fun sendTutorialComplete() {
        sendEvent(AnalyticsImpl.AnalyticsDefineEvent.TUTORIAL_COMPLETE.value)
    }

    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String) {
        LoggerImpl.apiCalledLog(TAG, "funnelTrack = %s".format(funnelTrack))

        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    /**
     * Behaves like setEnableTrackerWithName(trackingType.value, isEnable), except for the logged
     * text.
     */
    fun setEnableTracker(trackingType: TrackingType, isEnable: Boolean) {
        LoggerImpl.apiCalledLog(TAG, "trackingType = %s, isEnable = %b".format(trackingType.value, isEnable))

        AnalyticsImpl.setEnableProvider(trackingType.value, isEnable)
    }

    fun setEnableTrackerWithName(name: String, isEnable: Boolean) {
        LoggerImpl.apiCalledLog(TAG, "name = %s, isEnable = %b".format(name, isEnable))

        AnalyticsImpl.setEnableProvider(name, isEnable)
    }
}
