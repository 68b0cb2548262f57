/*
 * Returns a new FriendOnlineApi each call, built reflectively with no arguments.
 */
package com.galvivo.social

import app.friend.FriendOnlineApi

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendOnlineFactory(): FriendOnlineApi = FriendOnlineApi::class.java.newInstance()
