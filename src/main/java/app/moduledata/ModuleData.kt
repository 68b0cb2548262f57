/*
 * Snapshots the "ModuleData" shared preferences in load, through the context set beforehand, and
 * get answers string lookups from that snapshot.
 */
package app.moduledata

import android.content.Context
import android.content.SharedPreferences

/**
 * The module data an SDK v1 install kept (analytics id, referrer, cookie types, did), read once
 * for the migration to the current property files.
 */
object ModuleData {
    var context: Context? = null

    private var data: Map<String, *> = emptyMap<String, Any>()

    fun load() {
        val prefs: SharedPreferences? = context?.getSharedPreferences("ModuleData", Context.MODE_PRIVATE)
        // With no context set, load leaves an empty map, so every get returns "".
        data = prefs?.all ?: emptyMap<String, Any>()
    }

    fun get(key: String): String = data[key]?.toString() ?: ""
}
