package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList

/**
 * Creates a new request instance through reflection.
 */
@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendsReceiveListFactory(): FriendsReceiveList = FriendsReceiveList::class.java.newInstance()
