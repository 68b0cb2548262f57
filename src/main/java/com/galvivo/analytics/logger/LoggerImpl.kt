/*
 * Routes log messages to a local core logger, a remote logger, or both, and appends the caller's
 * stack frame to each message. The short-named wrappers and logService all funnel into logBase
 * with a fixed level and target. Because registration happens in init, this object becomes the UI
 * logger's service only once something first accesses it. The listener methods bridge core log
 * events back to one caller-supplied function, and recover Trace from the "T/" tag prefix that
 * logBase adds.
 */
package com.galvivo.analytics.logger

import android.os.Handler
import android.os.Looper

import com.prilerex.hivecore.Logger as CoreLogger
import com.galvivo.Logger
import com.galvivo.ui.Logger as UiLogger
import com.galvivo.ui.LoggerContract

object LoggerImpl : LoggerContract.Service {
    init {
        UiLogger.setService(this@LoggerImpl)
    }

    /**
     * Each value string equals its constant's name, so logService can map contract targets with
     * valueOf. A contract value that matches no name makes valueOf throw IllegalArgumentException.
     */
    enum class HiveLogOutputTargetType(val value: String) {
        LocalOnly("LocalOnly"), // 로컬(내부) 로그 전용
        RemoteOnly("RemoteOnly"), // 원격(외부) 로그 전용
        Both("Both"), // 로컬 & 원격 로그 모두 출력
    }

    fun logBase(
        type: Logger.HiveLogType,
        tag: String?,
        message: String?,
        targetType: HiveLogOutputTargetType,
        isSdkLog: Boolean
    ) {
        val verboseTag = "Hive"
        // A null or blank tag falls back to "Hive", so a tag of " " is logged as "Hive".
        val localTag = (if (tag == null) {
            verboseTag
        } else {
            if (tag.isBlank())
                verboseTag
            else
                tag
        })

        // A null message becomes "(null)" before the caller frame is appended. For example, "hi"
        // becomes "hi\r at com.x.Foo.bar(Foo.kt:10)\n".
        val text = (message ?: "(null)") + getCallSourceInfo()
        if (targetType == HiveLogOutputTargetType.LocalOnly || targetType == HiveLogOutputTargetType.Both) {
            when (type) {
                // 내부용 로그: Trace는 태그에 "T/"를 붙여 Verbose로 출력됨
                Logger.HiveLogType.Trace -> {
                    // The core logger receives Trace as Verbose. The "T/" tag prefix is the only
                    // thing that lets the listener at setLoggerListener tell the two apart again.
                    CoreLogger.log(CoreLogger.LogType.Verbose, "T/$localTag", text)
                } // 세부 API로직에만 사용
                Logger.HiveLogType.Verbose -> { CoreLogger.log(CoreLogger.LogType.Verbose, localTag, text) }
                Logger.HiveLogType.Debug -> { CoreLogger.log(CoreLogger.LogType.Debug, localTag, text) }
                Logger.HiveLogType.Info -> { CoreLogger.log(CoreLogger.LogType.Info, localTag, text) }
                Logger.HiveLogType.Warning -> { CoreLogger.log(CoreLogger.LogType.Warning, localTag, text) }
                Logger.HiveLogType.Error -> { CoreLogger.log(CoreLogger.LogType.Error, localTag, text) }
            }
        }
        if (targetType == HiveLogOutputTargetType.RemoteOnly || targetType == HiveLogOutputTargetType.Both) {
            // The remote side gets the level's value string and the unprefixed tag, so Trace is
            // told apart there by type.value rather than by tag.
            RemoteLoggerV2.log(type.value, localTag, text, isSdkLog)
        }
    }

    /**
     * Every wrapper below follows one pattern: an L suffix logs locally only, an R suffix logs
     * remotely only, and no suffix logs to both. Each passes isSdkLog as true.
     */
    fun d(msg: String?) { d(null, msg) }
    fun d(tag: String?, msg: String?) { // 로컬 & 원격 로그 출력
        logBase(Logger.HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.Both, true)
    }
    fun dL(msg: String?) { dL(null, msg) }
    fun dL(tag: String?, msg: String?) { // 로컬 로그만 출력
        logBase(Logger.HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }
    fun dR(msg: String?) { dR(null, msg) }
    fun dR(tag: String?, msg: String?) { // 원격 로그만 출력
        logBase(Logger.HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }
    fun e(msg: String?) { e(null, msg) }
    fun e(tag: String?, msg: String?) { // 로컬 & 원격 로그 출력
        logBase(Logger.HiveLogType.Error, tag, msg, HiveLogOutputTargetType.Both, true)
    }
    fun eL(msg: String?) { eL(null, msg) }
    fun eL(tag: String?, msg: String?) { // 로컬 로그만 출력
        logBase(Logger.HiveLogType.Error, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }
    fun eR(msg: String?) { eR(null, msg) }
    fun eR(tag: String?, msg: String?) { // 원격 로그만 출력
        logBase(Logger.HiveLogType.Error, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }
    fun i(msg: String?) { i(null, msg) }
    fun i(tag: String?, msg: String?) { // 로컬 & 원격 로그 출력
        logBase(Logger.HiveLogType.Info, tag, msg, HiveLogOutputTargetType.Both, true)
    }
    fun iL(msg: String?) { iL(null, msg) }
    fun iL(tag: String?, msg: String?) { // 로컬 로그만 출력
        logBase(Logger.HiveLogType.Info, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }
    fun iR(msg: String?) { iR(null, msg) }
    fun iR(tag: String?, msg: String?) { // 원격 로그만 출력
        logBase(Logger.HiveLogType.Info, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }
    fun v(msg: String?) { v(null, msg) }
    fun v(tag: String?, msg: String?) { // 로컬 & 원격 로그 출력
        logBase(Logger.HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.Both, true)
    }
    fun vL(msg: String?) { vL(null, msg) }
    fun vL(tag: String?, msg: String?) { // 로컬 로그만 출력
        logBase(Logger.HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }
    fun vR(msg: String?) { vR(null, msg) }
    fun vR(tag: String?, msg: String?) { // 원격 로그만 출력
        logBase(Logger.HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }
    fun w(msg: String?) { w(null, msg) }
    fun w(tag: String?, msg: String?) { // 로컬 & 원격 로그 출력
        logBase(Logger.HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.Both, true)
    }
    fun wL(msg: String?) { wL(null, msg) }
    fun wL(tag: String?, msg: String?) { // 로컬 로그만 출력
        logBase(Logger.HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }
    fun wR(msg: String?) { wR(null, msg) }
    fun wR(tag: String?, msg: String?) { // 원격 로그만 출력
        logBase(Logger.HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**
     * Frames from Logger and LoggerImpl, including this method's own frame, are skipped. The first
     * remaining frame is reported, so a wrapper class outside these two is itself reported as the
     * caller.
     */
    fun getCallSourceInfo(): String {
        // 스택 트레이스 가져오기
        val stackTrace = Throwable().fillInStackTrace().stackTrace

        // 로거 클래스가 아닌 첫 번째 스택 요소 찾기
        val callerStackTraceElement = stackTrace.find {
            it.className != Logger::class.java.name && it.className != LoggerImpl::class.java.name
        }
        // This case applies when every frame belongs to the two logger classes.
        return if (callerStackTraceElement == null) {
            " [unknown]"
        }
        else {
            "\r at $callerStackTraceElement\n"
        }
    }

    // API 호출 로깅용 함수
    fun apiCalledLog(tag: String?, params: String?): String {
        // Index 0 is getCallMethodName and index 1 is this method, so depth 2 names whatever
        // called apiCalledLog, for example "SignIn.start()". The name is also returned so the
        // caller can reuse it.
        val callMethodName = getCallMethodName(2)
        logBase(
            Logger.HiveLogType.Trace,
            tag,
            String.format("\n[API_CALL] === %s ===\n%s\n\n", callMethodName, params),
            HiveLogOutputTargetType.Both,
            true
        )
        return callMethodName
    }

    // API return 결과 로깅용 함수
    fun apiReturnLog(tag: String?, result: String?): String {
        // This uses the same depth-2 lookup as apiCalledLog, so it names the method that is
        // returning a result.
        val callMethodName = getCallMethodName(2)
        logBase(
            Logger.HiveLogType.Trace,
            tag,
            String.format("\n[API_RET] === %s ===\n%s\n\n", callMethodName, result),
            HiveLogOutputTargetType.Both,
            true
        )
        return callMethodName
    }
    /**
     * The API name is passed in rather than read from the stack, and it is not returned.
     */
    fun apiCallbackLog(tag: String?, apiName: String, result: String) {
        logBase(
            Logger.HiveLogType.Trace,
            tag,
            String.format("\n[API_CB] === %s ===\n%s\n\n", apiName, result),
            HiveLogOutputTargetType.Both,
            true
        )
    }
    @JvmStatic
    fun getCallMethodName(deep: Int): String {
        val throwable = Throwable()
        val stackTraceElements = throwable.fillInStackTrace().stackTrace
        // A frame must exist at index deep. For example, deep 2 needs at least 3 frames, or the
        // placeholder is returned.
        if (stackTraceElements.size < deep + 1) {
            return "unknown.unknown()"
        }
        val className = stackTraceElements[deep].className
        // The package is stripped up to the last dot, so "com.a.Foo$Bar" becomes "Foo$Bar".
        val classN = className.substring(className.lastIndexOf('.') + 1)
        val methodName = stackTraceElements[deep].methodName
        return "$classN.$methodName()"
    }

    // 로거 리스너 삭제
    private var onLoggerListener: CoreLogger.OnLoggerListener? = null
    /**
     * Only the listener this object registered is removed from the core logger's shared map. Other
     * entries in that map are left alone.
     */
    fun removeLoggerListener() {
        onLoggerListener?.let { CoreLogger.listeners.remove(it) }
        onLoggerListener = null
    }

    // 로거 리스너 등록 (메인 스레드 핸들러로 전달)
    fun setLoggerListener(listener: (type: Logger.HiveLogType, tag: String, msg: String) -> Unit) {
        // At most one listener from this object is kept, because any earlier one is removed before
        // the new one is created.
        removeLoggerListener()
        onLoggerListener = object : CoreLogger.OnLoggerListener {
            /**
             * 로그 이벤트 콜백
             */
            override fun onLogEvent(
                type: CoreLogger.LogType,
                tag: String,
                message: String
            ) {
                when (type) {
                    CoreLogger.LogType.Info -> { listener(Logger.HiveLogType.Info, tag, message) }
                    CoreLogger.LogType.Debug -> { listener(Logger.HiveLogType.Debug, tag, message) }
                    CoreLogger.LogType.Verbose -> {
                        // Any Verbose tag that starts with "T/" is reported as Trace, including
                        // one a caller chose. The prefix stays in the tag that is handed to the
                        // listener.
                        if (tag.startsWith("T/")) {
                            listener(Logger.HiveLogType.Trace, tag, message)
                        }
                        else {
                            listener(Logger.HiveLogType.Verbose, tag, message)
                        }
                    }
                    CoreLogger.LogType.Warning -> { listener(Logger.HiveLogType.Warning, tag, message) }
                    CoreLogger.LogType.Error -> { listener(Logger.HiveLogType.Error, tag, message) }
                }
            }
        }
        val handler = Handler(Looper.getMainLooper())
        // The listener is the key in the core logger's map, with the main-looper Handler stored as
        // its value.
        onLoggerListener?.let { CoreLogger.listeners.put(it, handler) }
    }

    override fun logService(
        logType: LoggerContract.HiveLogType,
        tag: String?,
        msg: String?,
        targetType: LoggerContract.HiveLogOutputTargetType
    ) {
        // Both contract enums are converted through their value strings. The output target is
        // resolved with valueOf, and isSdkLog is always true on this path.
        logBase(Logger.HiveLogType.toEnum(logType.value), tag, msg, HiveLogOutputTargetType.valueOf(targetType.value), true)
    }
}
