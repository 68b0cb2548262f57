/*
 * Snapshots the "ActiveUser" shared preferences in loadFromFile, and get answers string lookups
 * from that snapshot.
 */
package app.activeuser

import android.content.Context

/**
 * The active-user data an SDK v1 install kept (agreements, notices...), read once for the
 * migration to the current property files.
 */
object ActiveUser {
    private var data: Map<String, *> = emptyMap<String, Any>()

    fun loadFromFile(context: Context) {
        data = context.getSharedPreferences("ActiveUser", Context.MODE_PRIVATE).all
    }

    /**
     * A missing key, or a call before loadFromFile, gives ""; a stored true gives "true".
     */
    fun get(key: String): String = data[key]?.toString() ?: ""
}
