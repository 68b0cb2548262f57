package com.galvivo.ui

/**
 * The UI module logs through a Service the SDK hands it (UI.setService). Values match the SDK
 * logger's own codes ("V", "D", ...) and output target names.
 */
interface LoggerContract {
    interface UI {
        fun setService(service: Service)
    }

    interface Service {
        fun logService(logType: HiveLogType, tag: String?, msg: String?, targetType: HiveLogOutputTargetType)
    }

    enum class HiveLogType(val value: String) {
        Verbose("V"),
        Debug("D"),
        Info("I"),
        Warning("W"),
        Error("E")
    }

    enum class HiveLogOutputTargetType(val value: String) {
        LocalOnly("LocalOnly"),
        RemoteOnly("RemoteOnly"),
        Both("Both")
    }
}
