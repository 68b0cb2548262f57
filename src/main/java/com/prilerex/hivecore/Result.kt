package com.prilerex.hivecore

/**
 * Result object.
 *
 * @property code result code.
 * @property message result message.
 *
 * @constructor empty.
 * @constructor code, message.
 */
class Result @JvmOverloads constructor(
    var code: ResultCode = ResultCode.Success,
    message: String? = null,
) {
    /**
     * Result message.
     *
     */
    var message: String = if (message.isNullOrBlank()) code.name else message!!

    /**
     * Result code type.
     *
     * @property value result code value.
     * @constructor result code value.
     */
    enum class ResultCode(val value: Int) {
        /**
         * Only Success is non-negative, so isSuccess holds only for it; every failure code is
         * negative.
         */
        Success(0),
        Failed(-100),
        InvalidParameters(-101),
        DecryptionFailed(-102),
        Canceled(-200),
        Timeout(-300),
        Unknown(-9999)
    }

    /**
     * Result is success.
     *
     * @return result code is success.
     */
    val isSuccess: Boolean
        get() = (code.value >= 0)

    /**
     * Result is failure.
     *
     * @return result code is failure.
     */
    val isFailure: Boolean
        get() = (isSuccess.not())

    /**
     * Equality and hashCode use code only, so Result(Failed, "a") equals Result(Failed, "b").
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Result) return false

        return code == other.code
    }

    override fun hashCode(): Int {
        return code.hashCode()
    }

    override fun toString(): String {
        return "Result(" +
                "code=$code, " +
                "message=$message" +
                ")"
    }
}
