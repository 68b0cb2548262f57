/*
 * Constant property keys, each made of "authv4." and the constant's name in lower case. They are
 * used as keys for Property.INSTANCE's setValue and getValue.
 */
package com.galvivo.authv4

/**
 * Property-file keys of AuthV4 ("authv4.xxx").
 */
object AuthV4Keys {
    const val DID = "authv4.did"
    /**
     * Holds the text of playerInfo.serialize(), written by SignInProfileCallback when the profile
     * matches.
     */
    const val PLAYER_INFO_SERIALIZE = "authv4.player_info_serialize"
    /**
     * HIVE_SESSION and HIVE_MEMBER_SESSION are written together by SignInSessionCallback after a
     * successful session request.
     */
    const val HIVE_SESSION = "authv4.hive_session"
    const val HIVE_MEMBER_SESSION = "authv4.hive_member_session"
    const val HIVE_UID = "authv4.hive_uid"
    const val HIVE_PROFILE_IMG = "authv4.hive_profile_img"
    const val HIVE_PROFILE_NAME = "authv4.hive_profile_name"
    const val IMPLIFIED_SIGNED_IN_EVER = "authv4.implified_signed_in_ever"
    const val AGREEMENT_AGREED_DATA = "authv4.agreement_agreed_data"
    const val AGREEMENT_AGREED_EVER = "authv4.agreement_agreed_ever"
    /**
     * Set to "true" by AgreementSentCallback after a successful send.
     */
    const val AGREEMENT_IS_SENT = "authv4.agreement_is_sent"
    const val AGREEMENT_IS_SENT_BEFORE_LOGIN = "authv4.agreement_is_sent_before_login"
    const val AGREEMENT_REVIEW_URL = "authv4.agreement_review_url"
    /**
     * JSON object text whose keys are player ids with empty values, for example {"12":""}, kept up
     * by AgreementSentCallback.
     */
    const val AGREEMENT_SENT_PLAYER_LIST = "authv4.agreement_sent_player_list"
    const val DEVICECHECK_ADVERTISING_ID = "authv4.devicecheck_advertising_id"
    const val DEVICECHECK_ANDROID_ID = "authv4.devicecheck_android_id"
    const val DEVICECHECK_APP_VERSION = "authv4.devicecheck_app_version"
    const val DEVICECHECK_COUNTRY = "authv4.devicecheck_country"
    const val DEVICECHECK_DEVICE_MODEL = "authv4.devicecheck_device_model"
    const val DEVICECHECK_DID = "authv4.devicecheck_did"
    const val DEVICECHECK_EMULATOR = "authv4.devicecheck_emulator"
    const val DEVICECHECK_GAME_LANGUAGE = "authv4.devicecheck_game_language"
    const val DEVICECHECK_IS_ROOTING = "authv4.devicecheck_is_rooting"
    const val DEVICECHECK_LANGUAGE = "authv4.devicecheck_language"
    const val DEVICECHECK_MDN = "authv4.devicecheck_mdn"
    const val DEVICECHECK_OS_API_LEVEL = "authv4.devicecheck_os_api_level"
    const val DEVICECHECK_OS_VERSION = "authv4.devicecheck_os_version"
    const val DEVICECHECK_ZONE = "authv4.devicecheck_zone"
    const val DOWNLOAD_CHECK_APP_VERSION = "authv4.download_check_app_version"
    const val PREPARE_DOWNLOAD_CHECK_APP_VERSION = "authv4.prepare_download_check_app_version"
}
