/*
 * Returns a new FriendBlockedApi each call, constructed reflectively with no arguments.
 */
package com.galvivo.social

import app.friend.FriendBlockedApi

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendBlockedFactory(): FriendBlockedApi = FriendBlockedApi::class.java.newInstance()
