/*
 * Supplies a new WallWrite request on each call through reflective no-argument instantiation.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.WallWrite

internal class WallWriteRequestFactory : (() -> WallWrite) {
    override fun invoke() = WallWrite::class.java.newInstance()
}
