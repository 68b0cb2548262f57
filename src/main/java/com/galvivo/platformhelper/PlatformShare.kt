/*
 * Holds share parameters in an untyped map keyed by companion constants, plus an int shareType
 * selecting text (1) or media (2). Subject and text getters fall back to an empty string when
 * unset or not a String; getMedia casts with no such fallback.
 */
package com.galvivo.platformhelper

import java.util.HashMap

class PlatformShare {
    private val shareData: MutableMap<String, Any> = HashMap()

    fun setMedia(media: Array<String>) {
        shareData[DATA_MEDIA] = media
    }

    fun getMedia(): Array<String> {
        return shareData[DATA_MEDIA] as Array<String>
    }

    var shareType = 0
    fun setSubject(subject: String) {
        shareData[DATA_SUBJECT] = subject
    }

    fun getSubject(): String {
        return (shareData[DATA_SUBJECT] as? String) ?: ""
    }

    fun setText(text: String) {
        shareData[DATA_TEXT] = text
    }



    fun getText(): String {
        return (shareData[DATA_TEXT] as? String) ?: ""
    }

    companion object {
        val SHARE_TYPE = "shareType"
        val SHARE_TEXT = 1
        val SHARE_MEDIA = 2

        val DATA_SUBJECT = "shareSubject"
        val DATA_TEXT = "shareText"
        val DATA_MEDIA = "shareMedia"
    }
}
