package com.galvivo.ui

/**
 * Forwards messages to the service set by setService. Messages sent before that are dropped. A
 * name with no suffix logs to both outputs, an L suffix logs locally only, and an R suffix logs
 * remotely only.
 */
object Logger : LoggerContract.UI {
    // region Service Logger
    private var serviceLogger: LoggerContract.Service? = null
    /**
     * Replaces any earlier service, so the last call wins.
     */
    override fun setService(service: LoggerContract.Service) {
        serviceLogger = service
    }
    // endregion

    // region v
    private const val TAG = "[HIVE UI]"

    /** Send a verbose log message. TAG: [HIVE UI] */
    fun v(msg: String) {
        v(
            TAG,
            msg)
    }

    /** Send a verbose log message. */
    fun v(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Verbose,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.Both)
    }

    /** Send a verbose log message. (로컬 only) */
    fun vL(msg: String) {
        vL(
            TAG,
            msg)
    }

    /** Send a verbose log message. (로컬 only) */
    fun vL(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Verbose,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.LocalOnly)
    }

    /** Send a verbose log message. (리모트 only) */
    fun vR(msg: String) {
        vR(
            TAG,
            msg)
    }

    /** Send a verbose log message. (리모트 only) */
    fun vR(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Verbose,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.RemoteOnly)
    }
    // endregion

    // region d
    /** Send a debug log message. TAG: [HIVE UI] */
    fun d(msg: String) {
        d(
            TAG,
            msg)
    }

    /** Send a debug log message. */
    fun d(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Debug,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.Both)
    }

    /** Send a debug log message. (로컬 only) */
    fun dL(msg: String) {
        dL(
            TAG,
            msg)
    }

    /** Send a debug log message. (로컬 only) */
    fun dL(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Debug,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.LocalOnly)
    }

    /** Send a debug log message. (리모트 only) */
    fun dR(msg: String) {
        dR(
            TAG,
            msg)
    }

    /** Send a debug log message. (리모트 only) */
    fun dR(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Debug,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.RemoteOnly)
    }
    // endregion

    // region i
    /** Send an info log message. TAG: [HIVE UI] */
    fun i(msg: String) {
        i(
            TAG,
            msg)
    }

    /** Send an info log message. */
    fun i(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Info,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.Both)
    }

    /** Send an info log message. (로컬 only) */
    fun iL(msg: String) {
        iL(
            TAG,
            msg)
    }

    /** Send an info log message. (로컬 only) */
    fun iL(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Info,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.LocalOnly)
    }

    /** Send an info log message. (리모트 only) */
    fun iR(msg: String) {
        iR(
            TAG,
            msg)
    }

    /** Send an info log message. (리모트 only) */
    fun iR(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Info,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.RemoteOnly)
    }
    // endregion

    // region w
    /** Send a warn log message. TAG: [HIVE UI] */
    fun w(msg: String) {
        w(
            TAG,
            msg)
    }

    /** Send a warn log message. */
    fun w(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Warning,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.Both)
    }

    /** Send a warn log message. (로컬 only) */
    fun wL(msg: String) {
        wL(
            TAG,
            msg)
    }

    /** Send a warn log message. */
    fun wL(tag: String, msg: String) {
        // Local output only, like wL(msg).
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Warning,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.LocalOnly)
    }

    /** Send a warn log message. (리모트 only) */
    fun wR(msg: String) {
        wR(
            TAG,
            msg)
    }

    /** Send a warn log message. */
    fun wR(tag: String, msg: String) {
        // Remote output only, like wR(msg).
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Warning,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.RemoteOnly)
    }
    // endregion

    // region e
    /** Send an error log message. TAG: [HIVE UI] */
    fun e(msg: String) {
        e(
            TAG,
            msg)
    }

    /** Send an error log message. */
    fun e(tag: String, msg: String) {
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Error,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.Both)
    }

    /** Send an error log message. (로컬 only) */
    fun eL(msg: String) {
        eL(
            TAG,
            msg)
    }

    /** Send an error log message. */
    fun eL(tag: String, msg: String) {
        // Local output only, like eL(msg).
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Error,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.LocalOnly)
    }

    /** Send an error log message. (리모트 only) */
    fun eR(msg: String) {
        eR(
            TAG,
            msg)
    }

    /** Send an error log message. */
    fun eR(tag: String, msg: String) {
        // Remote output only, like eR(msg).
        serviceLogger?.logService(
            LoggerContract.HiveLogType.Error,
            tag,
            msg,
            LoggerContract.HiveLogOutputTargetType.RemoteOnly)
    }
    // endregion
}
