/*
 * Keeps a language code that starts null until setLanguage runs, and on each getContext call wraps
 * HiveCoreInitProvider.initContext with it through LanguageHelper.
 */
package legacy.core.base

import android.content.Context
import app.hive.locale.LanguageHelper
import com.prilerex.hivecore.HiveCoreInitProvider

/**
 * The context the SDK's own screens load their resources from, in the SDK's language.
 */
object ServiceResource {
    private var language: String? = null

    fun setLanguage(language: String?) {
        this.language = language
    }

    fun getContext(): Context = LanguageHelper.wrapBaseContext(HiveCoreInitProvider.initContext, language)
}
