/*
 * Builds a new, empty UndefinedRequest by calling its no-argument constructor reflectively.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UndefinedRequest

internal class UndefinedRequestFactory : Function0<UndefinedRequest> {
    override fun invoke(): UndefinedRequest = UndefinedRequest::class.java.newInstance()
}
