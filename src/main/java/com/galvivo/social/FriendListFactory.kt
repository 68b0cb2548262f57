/*
 * Returns a new FriendListApi through its reflective no-argument constructor, never a shared one.
 */
package com.galvivo.social

import app.friend.FriendListApi

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendListFactory(): FriendListApi = FriendListApi::class.java.newInstance()
