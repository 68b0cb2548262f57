/*
 * Returns a new FriendSentApi each call, constructed reflectively with no arguments.
 */
package com.galvivo.social

import app.friend.FriendSentApi

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendSentFactory(): FriendSentApi = FriendSentApi::class.java.newInstance()
