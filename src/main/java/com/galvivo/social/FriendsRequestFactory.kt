package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest

/**
 * Creates a new request instance through reflection.
 */
@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendsRequestFactory(): FriendsRequest = FriendsRequest::class.java.newInstance()
