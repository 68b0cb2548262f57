/*
 * Shared key strings for push settings, consent flags, device tokens, received pushes and the
 * badge count.
 */
package com.galvivo.push

/**
 * Property-file keys of the push area ("push.xxx").
 */
object PushKeys {
    const val USE_PUSH = "push.use_push"
    const val USE_VIB = "push.use_vib"
    const val USE_SOUND = "push.use_sound"
    const val IS_AGREE_NOTICE = "push.is_agree_notice"
    const val IS_AGREE_NIGHT = "push.is_agree_night"
    const val IS_REMOTE_ENABLED_ON_RUNNING = "push.is_remote_enabled_on_running"
    const val IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_enabled_on_running"
    /**
     * Holds the latest Firebase token; FCM.initialize and FCMService.onNewToken both write it.
     */
    const val REGID_FCM = "push.regid_fcm"
    const val REGID_AMAZON = "push.regid_amazon"
    const val RECEIVED_PUSH = "push.received_push"
    const val BADGE_COUNT = "push.badge_count"
}
