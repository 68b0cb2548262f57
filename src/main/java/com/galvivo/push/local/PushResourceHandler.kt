/*
 * Keeps an in-memory map and a preferences file in step. add and remove change the map first and
 * then queue the matching preferences write. The object's init fills the map back from the file.
 */
package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import com.galvivo.Configuration
import org.json.JSONObject

/**
 * The registered local pushes by notice id, kept in the app's preferences so they survive a
 * restart (LocalMessaging registers their alarms again at start).
 */
internal object PushResourceHandler {

    private const val PREFS = "hive_local_push"

    /**
     * A ConcurrentHashMap, so callers on different threads may read and change it; it refuses null
     * keys and null values.
     */
    val map: MutableMap<String, PushResource> = java.util.concurrent.ConcurrentHashMap()

    /**
     * Runs on the object's first use and reads Configuration.context, which must be set by then.
     * Entries that are not JSON strings have their error printed and are skipped.
     */
    init {
        val prefs = Configuration.context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        for ((key, value) in prefs.all) {
            try {
                map[key] = PushResource.fromJSON(JSONObject(value as String))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun add(context: Context, noticeID: String, resource: PushResource) {
        map[noticeID] = resource
        // apply returns before the write reaches disk. Adding the same noticeID again overwrites
        // the earlier entry in both places.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(noticeID, resource.toJSON().toString()).apply()
    }

    fun remove(context: Context, noticeID: String) {
        map.remove(noticeID)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(noticeID).apply()
    }

    /**
     * Puts the stored push's fields into the intent as the extras the receiver reads. An unknown
     * id only gets its noticeID.
     */
    fun putIntentExtra(intent: Intent, noticeID: String): Intent {
        intent.putExtra("noticeID", noticeID)
        // Only display fields follow; pushID, packageName and the time fields are not copied.
        val r = map[noticeID] ?: return intent
        intent.putExtra("title", r.title)
        intent.putExtra("msg", r.msg)
        intent.putExtra("bigmsg", r.bigmsg)
        intent.putExtra("ticker", r.ticker)
        intent.putExtra("type", r.type)
        intent.putExtra("icon", r.icon)
        intent.putExtra("sound", r.sound)
        intent.putExtra("active", r.active)
        intent.putExtra("broadcastAction", r.broadcastAction)
        intent.putExtra("buckettype", r.buckettype)
        intent.putExtra("bucketsize", r.bucketsize)
        intent.putExtra("bigpicture", r.bigpicture)
        intent.putExtra("icon_color", r.icon_color)
        return intent
    }
}
