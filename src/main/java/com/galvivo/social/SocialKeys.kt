package com.galvivo.social

/**
 * Property-file keys of the social area. PEPPERMINT and PEPPERMINT_GUEST are also the names the
 * session cookies and the guest login response use.
 */
object SocialKeys {
    const val PEPPERMINT = "peppermint"
    const val PEPPERMINT_GUEST = "peppermint_guest"
    const val PEPPERMINT_GUEST_UID = "peppermint_guest_uid"
    const val UID = "social.uid"
    const val UID_SESSION_TOKEN = "social.uid_session_token"
    const val DID = "social.did"
    const val RETRY_PGS = "social.retry_pgs"
    const val SOCIAL_MESSAGE_WRITE_UID_LIST = "social.message_write_uid_list"
    const val SOCIAL_MESSAGE_WRITE_VID_LIST = "social.message_write_vid_list"
}
