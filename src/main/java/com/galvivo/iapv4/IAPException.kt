/*
 * Wraps a ResultAPI in an exception whose message comes from that result; the secondary
 * constructors build the ResultAPI from a code and a message, or from an exception's text.
 */
package com.galvivo.iapv4

import com.galvivo.ResultAPI

@Suppress("MemberVisibilityCanPrivate")
class IAPException @JvmOverloads constructor(result: ResultAPI,
                   e: Exception? = null)
    : Exception(result.message, e) {

    /**
     * Reassigning this inside the module does not change the exception message, which was fixed
     * from the first result.
     */
    var iapResult : ResultAPI = result
        internal set

    /**
     * The exception's toString() becomes the result message.
     */
    constructor(resultCode: Int, code: ResultAPI.Code, e: Exception)
            : this(ResultAPI(resultCode, code, e.toString()), e)

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String)
            : this(ResultAPI(resultCode, code, resultMsg))

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String, e: Exception)
            : this(ResultAPI(resultCode, code, resultMsg), e)
}
