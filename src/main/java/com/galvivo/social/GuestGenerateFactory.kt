/*
 * Builds a new, empty GuestGenerate request by calling its no-argument constructor reflectively.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestGenerate

internal class GuestGenerateFactory : Function0<GuestGenerate> {
    override fun invoke(): GuestGenerate = GuestGenerate::class.java.newInstance()
}
