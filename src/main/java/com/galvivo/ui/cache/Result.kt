/*
 * Pairs a status Code with a message, where any non-negative code value counts as success; of the
 * listed codes only Success (0) qualifies.
 */
package com.galvivo.ui.cache

/**
 * Because the data class is built from code alone, equals, hashCode and copy ignore message.
 */
data class Result(var code: Code = Code.Success) {
    var message: String = code.name

    constructor(code: Code, message: String?) : this(code) {
        // A null or blank message falls back to the code's name, e.g. (Timeout, "") gives message
        // "Timeout".
        this.message = if (message == null || message.isBlank()) code.name else message
    }

    val isSuccess: Boolean get() = code.value >= 0
    val isFailure: Boolean get() = !isSuccess

    override fun toString(): String = "Result(code=$code, message=$message)"

    enum class Code(val value: Int) {
        Success(0),
        Failed(-100),
        InvalidParameters(-101),
        DecryptionFailed(-102),
        Canceled(-200),
        Timeout(-300),
        Unknown(-9999)
    }
}
