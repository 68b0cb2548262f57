package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataDelete

/**
 * Creates a new request instance through reflection.
 */
@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun DeleteSaveDataFactory(): SaveDataDelete = SaveDataDelete::class.java.newInstance()
