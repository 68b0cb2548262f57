/*
 * Builds contexts with a chosen locale from a base context and remembers the latest one.
 * setOrientation and getCurrentContext work on whatever wrapBaseContext or setOrientation last
 * produced.
 */
package app.hive.locale

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import java.util.Locale

/**
 * Gives activities a base context in the game's language (a HIVE language code such as "ko" or
 * "zh-hans") and keeps the last one for orientation changes.
 */
object LanguageHelper {

    private var currentContext: Context? = null

    @JvmStatic
    fun wrapBaseContext(base: Context, language: String?): ContextWrapper {
        // A copy, so the base context's own configuration is left unchanged.
        val config = Configuration(base.resources.configuration)
        // A null or blank language keeps the base locale; "zh-hans" parses as language zh with
        // script Hans.
        if (!language.isNullOrBlank()) {
            config.setLocale(Locale.forLanguageTag(language))
        }
        val context = base.createConfigurationContext(config)
        currentContext = context
        return ContextWrapper(context)
    }

    @JvmStatic
    fun getCurrentContext(): Context = currentContext ?: HiveCoreInitProvider.initContext

    @JvmStatic
    fun setOrientation(orientation: Int) {
        val context = getCurrentContext()
        // Starts from the current context's configuration, so the locale set by wrapBaseContext is
        // kept alongside the new orientation.
        val config = Configuration(context.resources.configuration)
        config.orientation = orientation
        currentContext = context.createConfigurationContext(config)
    }
}
