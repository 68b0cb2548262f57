/*
 * Returns a new DeviceUsePgs on each call, built reflectively with no arguments.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun DeviceUsePgsFactory(): DeviceUsePgs = DeviceUsePgs::class.java.newInstance()
