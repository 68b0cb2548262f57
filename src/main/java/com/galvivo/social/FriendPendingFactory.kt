/*
 * Returns a new FriendPendingApi each call, constructed reflectively without arguments.
 */
package com.galvivo.social

import app.friend.FriendPendingApi

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendPendingFactory(): FriendPendingApi = FriendPendingApi::class.java.newInstance()
