/*
 * Holds one process-wide language string, "en" until setLanguage replaces it. The setter is
 * private, so setLanguage is the only way to change it, and @Volatile makes a write on one thread
 * visible to reads on others.
 */
package app.hive

/**
 * The language the SDK shows its own texts in, as hivecore Configuration resolved it.
 */
object PlatformLanguage {
    @Volatile
    var language: String = "en"
        private set

    @JvmStatic
    fun setLanguage(language: String) {
        this.language = language
    }
}
