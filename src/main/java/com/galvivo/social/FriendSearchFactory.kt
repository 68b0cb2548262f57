/*
 * Returns a new FriendSearchApi each call, built through its reflective no-argument constructor.
 */
package com.galvivo.social

import app.friend.FriendSearchApi

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendSearchFactory(): FriendSearchApi = FriendSearchApi::class.java.newInstance()
