/*
 * Sends leveled log calls to LoggerImpl.logBase. Each public helper picks a HiveLogType and goes
 * through the private log function, which always targets both outputs. The level enum carries a
 * one-letter code, and toEnum maps that code back to a level.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl

object Logger {
    enum class HiveLogType(val value: String) {
        Trace("T"),
        Verbose("V"),
        Debug("D"),
        Info("I"),
        Warning("W"),
        Error("E");

        companion object {
            /**
             * Matching is exact and case-sensitive. Any other code, such as "X" or lowercase "t",
             * falls back to Verbose rather than failing.
             */
            fun toEnum(value: String): HiveLogType {
                return when (value) {
                    "T" -> Trace
                    "V" -> Verbose
                    "D" -> Debug
                    "I" -> Info
                    "W" -> Warning
                    "E" -> Error
                    else -> Verbose
                }
            }
        }
    }

    /**
     * Read on every access rather than cached, so it always gives the current flag of the other
     * Logger object.
     */
    val isActivateLogging : Boolean
        get() = com.prilerex.hivecore.Logger.loggingEnabled

    /**
     * The default Verbose is never used in this file, because every caller passes a type
     * explicitly.
     */
    private fun log(type:HiveLogType = HiveLogType.Verbose, tag: String?, message: String?): Unit {
        LoggerImpl.logBase(type, tag, message, LoggerImpl.HiveLogOutputTargetType.Both, false)
    }

    fun apiCalledLog(message: String?): Unit {
        apiCalledLog(null, message)
    }

    /**
     * API call logs go out at Trace level, the lowest level defined here.
     */
    fun apiCalledLog(tag: String?, message: String?): Unit {
        log(type = HiveLogType.Trace, tag = tag, message = message)
    }

    @JvmOverloads
    fun d(tag: String? = null, message: String?): Unit {
        log(type = HiveLogType.Debug, tag = tag, message = message)
    }

    @JvmOverloads
    fun e(tag: String? = null, message: String?): Unit {
        log(type = HiveLogType.Error, tag = tag, message = message)
    }

    @JvmOverloads
    fun i(tag: String? = null, message: String?): Unit {
        log(type = HiveLogType.Info, tag = tag, message = message)
    }

    @JvmOverloads
    fun v(tag: String? = null, message: String?): Unit {
        log(type = HiveLogType.Verbose, tag = tag, message = message)
    }

    @JvmOverloads
    fun w(tag: String? = null, message: String?): Unit {
        log(type = HiveLogType.Warning, tag = tag, message = message)
    }
}
