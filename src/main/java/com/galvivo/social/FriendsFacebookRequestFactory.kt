package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest

/**
 * Creates a new request instance through reflection.
 */
@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendsFacebookRequestFactory(): FriendsFacebookRequest =
    FriendsFacebookRequest::class.java.newInstance()
