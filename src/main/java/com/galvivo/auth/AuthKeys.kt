/*
 * Gathers the string keys under which Auth v1 state is read from and written to the property
 * store, plus fixed values some keys hold.
 */
package com.galvivo.auth

/**
 * Property-file keys of Auth v1 ("auth.xxx"), and the values stored under the agreement keys.
 */
object AuthKeys {
    /**
     * DID is filled from the download log's answer in AuthVerifier. Together with
     * DOWNLOAD_CHECK_APP_VERSION, it decides whether that log is sent again on the next start.
     */
    const val DID = "auth.did"
    const val GUEST_VID = "auth.guest_vid"
    const val GUEST_VID_TYPE = "auth.guest_vid_type"
    const val GUEST_SESSION_KEY = "auth.guest_session_key"
    const val ACCOUNT_VID = "auth.account_vid"
    const val ACCOUNT_VID_TYPE = "auth.account_vid_type"
    const val ACCOUNT_SESSION_KEY = "auth.account_session_key"
    const val IS_AUTHORIZED = "auth.is_authorized"
    const val AGREEMENT_AGREED_EVER = "auth.agreement_agreed_ever"
    const val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid"
    const val AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_scheme_data"
    const val AGREEMENT_EX_STATE = "auth.agreement_ex_state"
    const val AGREEMENT_LOG_PROPERTY = "auth.agreement_log"
    const val AGREEMENT_LOG_VALUE_COMPLETED = "completed"
    const val AGREEMENT_LOG_VALUE_SENDING = "sending"
    const val AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state"
    const val AGREEMENT_PRIVACY_VALUE_AGREE = "agree"
    /**
     * This value is the same text as AGREEMENT_LOG_VALUE_COMPLETED, so a stored value alone
     * doesn't tell which key it came from.
     */
    const val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"
    const val AGREEMENT_REVIEW_URL = "auth.agreement_review_url"
    const val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"
    const val AGREEMENT_VERSION = "auth.agreement_version"
    const val DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_version"
    const val IS_CHECKED_PERMISSION = "auth.is_checked_permission"
    const val MIGRATION_COMPLETION = "auth.migration_completion"
    const val PERMISSION_VIEW_DATA_SHOWN = "auth.permission_view_data_shown"
    const val PERMISSION_VIEW_PAGE_SHOWN = "auth.permission_view_page_shown"
    /**
     * AuthVerifier.onActivityStoped writes a JSON array of start and end times in seconds here. It
     * is reset to an empty string after a successful session log.
     */
    const val SESSION_DATA = "auth.session_data"
}
