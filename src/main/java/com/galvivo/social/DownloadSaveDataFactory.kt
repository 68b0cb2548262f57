/*
 * Returns a new SaveDataDownload on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataDownload

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun DownloadSaveDataFactory(): SaveDataDownload = SaveDataDownload::class.java.newInstance()
