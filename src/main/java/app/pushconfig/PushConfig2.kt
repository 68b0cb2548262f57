/*
 * Snapshots the "PushConfig2" shared preferences in load, through the private context of instance,
 * which must be set first; getValue answers string lookups from that snapshot.
 */
package app.pushconfig

import android.content.Context

/**
 * The push settings an SDK v1 install kept (registration ids, agreements), read once for the
 * migration to the current property files.
 */
class PushConfig2(private val context: Context) {

    companion object {
        var instance: PushConfig2? = null

        private var data: Map<String, *> = emptyMap<String, Any>()

        fun load() {
            data = instance?.context?.getSharedPreferences("PushConfig2", Context.MODE_PRIVATE)?.all
                ?: emptyMap<String, Any>()
        }

        /**
         * A missing key, a null instance at load time, or no load at all gives "".
         */
        fun getValue(key: String): String = data[key]?.toString() ?: ""
    }
}
