/*
 * Returns a new FriendRecommendApi each call, created reflectively with no arguments.
 */
package com.galvivo.social

import app.friend.FriendRecommendApi

@Suppress("NOTHING_TO_INLINE")
@PublishedApi
internal inline fun FriendRecommendFactory(): FriendRecommendApi = FriendRecommendApi::class.java.newInstance()
