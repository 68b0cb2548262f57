/*
 * A value record for a local push with JSON conversion, so PushResourceHandler can keep each push
 * as a string in preferences and rebuild it at start.
 */
package com.galvivo.push.local

import org.json.JSONObject

/**
 * One registered local push, as stored until it fires or is unregistered. elapsedRealtime is the
 * clock value at registration; the alarm goes off triggerAtTime ms after it.
 */
internal class PushResource(
        val pushID: String,
        val title: String,
        val msg: String,
        val bigmsg: String,
        val ticker: String,
        val noticeID: String,
        val type: String,
        val icon: String,
        val sound: String,
        val active: String,
        val packageName: String,
        val elapsedRealtime: Long,
        val createTime: Long,
        val triggerAtTime: Long,
        val broadcastAction: String,
        val buckettype: Int,
        val bucketsize: Int,
        val bigpicture: String,
        val icon_color: String
) {
    /**
     * Writes all 19 fields under their own names, and fromJSON reads the same names back, so each
     * field survives the round trip.
     */
    fun toJSON(): JSONObject = JSONObject()
            .put("pushID", pushID).put("title", title).put("msg", msg).put("bigmsg", bigmsg)
            .put("ticker", ticker).put("noticeID", noticeID).put("type", type).put("icon", icon)
            .put("sound", sound).put("active", active).put("packageName", packageName)
            .put("elapsedRealtime", elapsedRealtime).put("createTime", createTime)
            .put("triggerAtTime", triggerAtTime).put("broadcastAction", broadcastAction)
            .put("buckettype", buckettype).put("bucketsize", bucketsize)
            .put("bigpicture", bigpicture).put("icon_color", icon_color)

    companion object {
        // Missing keys fall back rather than throw: strings become "", longs and buckettype become
        // 0, and bucketsize becomes 1. For example, {"noticeID":"7"} gives a title of "", a
        // triggerAtTime of 0 and a bucketsize of 1.
        fun fromJSON(j: JSONObject) = PushResource(
                j.optString("pushID"), j.optString("title"), j.optString("msg"), j.optString("bigmsg"),
                j.optString("ticker"), j.optString("noticeID"), j.optString("type"), j.optString("icon"),
                j.optString("sound"), j.optString("active"), j.optString("packageName"),
                j.optLong("elapsedRealtime"), j.optLong("createTime"), j.optLong("triggerAtTime"),
                j.optString("broadcastAction"), j.optInt("buckettype"), j.optInt("bucketsize", 1),
                j.optString("bigpicture"), j.optString("icon_color"))
    }
}
