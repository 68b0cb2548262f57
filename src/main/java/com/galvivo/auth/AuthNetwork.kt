/*
 * Builds the request objects for the login-center and active-user server calls, with one factory
 * method per call, each returning a Protocol filled with parameters. Every method follows the same
 * path. It creates the Protocol with a factory lambda for its response type, reads stored
 * identifiers such as the device id and the guest or account vid, type and session key from
 * Property, then puts them into the Protocol inside a try block. The objects keep no state of
 * their own; inputs come from Property, the configuration objects and Android helpers at call
 * time, so a request only reflects values stored before the call. No method here sends anything;
 * each returns the Protocol to its caller.
 */
package com.galvivo.auth

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.Agreement
import com.prilerex.hiveprotocol.activeuser.Download
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.activeuser.SessionLog
import com.prilerex.hiveprotocol.activeuser.UpdateDid
import com.prilerex.hiveprotocol.logincenter.GetVid
import com.prilerex.hiveprotocol.logincenter.GuestLogin
import com.prilerex.hiveprotocol.logincenter.Login
import com.prilerex.hiveprotocol.logincenter.Logout
import com.prilerex.hiveprotocol.logincenter.PreLogin
import com.prilerex.hiveprotocol.logincenter.Update
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.userengagement.appendQueryParameters
import app.hive.RequestKey
import app.net.device.UidListRequest
import lib.json.set
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

/**
 * Groups the builders into LoginCenter and ActiveUser; both are singleton objects, so their
 * methods can be called without any setup.
 */
object AuthNetwork {

    /**
     * [com.prilerex.hiveprotocol.logincenter] 에서 사용하는 [Protocol] 객체를 생성한다
     */
    object LoginCenter {

        /**
         * Sends the app id always, and the device id only when one is stored and not blank, so a
         * first run with no DID yet produces a request with just the app id. If putting the app id
         * throws, the DID step is skipped too, a warning is logged, and the partly filled Protocol
         * is still returned.
         */
        fun preLogin(): Protocol<PreLogin> {
            val protocol = Protocol {
                // The response type is created reflectively with newInstance, which needs an
                // accessible no-argument constructor; every builder below uses the same pattern.
                PreLogin::class.java.newInstance()
            }
            // Read outside the try, so the catch below covers only the putParam calls.
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            try {
                protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
                if (did.isNullOrBlank().not()) {
                    protocol.putParam(RequestKey.KEY_did, did)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] preLogin Exception: $e")
            }
            return protocol
        }

        /**
         * Builds a lookup request carrying the given vid list, identified by the current vid, vid
         * type and session key. The list is wrapped in a JSONArray, so an empty list is still sent
         * as an empty array.
         */
        fun getUid(vidList: ArrayList<String>): Protocol<UidListRequest> {
            val protocol = Protocol {
                UidListRequest::class.java.newInstance()
            }

            // Guest vid, type and session key are the starting values, and each is replaced
            // independently below. A request can therefore mix sources: with account vid "a1"
            // stored but a blank account session key, vid becomes "a1" while the guest session key
            // is kept, and a guest key that is also blank becomes null.
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Account values win over guest values; a blank value counts as none
            if (accountVid.isNullOrBlank().not()) vid = accountVid else if (vid.isNullOrBlank()) vid = null
            if (accountVidType.isNullOrBlank().not()) vidType = accountVidType else if (vidType.isNullOrBlank()) vidType = null
            if (accountSessionKey.isNullOrBlank().not()) sessionKey = accountSessionKey else if (sessionKey.isNullOrBlank()) sessionKey = null

            // The putParam calls run in order inside one try, so if any of them throws, the later
            // parameters are left out. Here vid, type and session key are passed to putParam even
            // when they resolved to null, unlike preLogin, which skips a blank DID.
            try {
                protocol.putParam(RequestKey.KEY_appid, Configuration.appId)
                protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_platform, "hub")
                protocol.putParam(RequestKey.KEY_vid, vid)
                protocol.putParam(RequestKey.KEY_vid_type, vidType)
                protocol.putParam(RequestKey.KEY_sessionkey, sessionKey)
                protocol.putParam(RequestKey.KEY_vid_list, JSONArray(vidList))
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getUid Exception: $e")
            }
            return protocol
        }

        /**
         * Reverse of getUid. It resolves the identity the same way, account first and then guest,
         * and sends the same parameters, but the uid list goes under KEY_uid_list in place of a
         * vid list.
         */
        fun getVid(uidList: ArrayList<String>): Protocol<GetVid> {
            val protocol = Protocol {
                GetVid::class.java.newInstance()
            }

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Account values win over guest values; a blank value counts as none
            if (accountVid.isNullOrBlank().not()) vid = accountVid else if (vid.isNullOrBlank()) vid = null
            if (accountVidType.isNullOrBlank().not()) vidType = accountVidType else if (vidType.isNullOrBlank()) vidType = null
            if (accountSessionKey.isNullOrBlank().not()) sessionKey = accountSessionKey else if (sessionKey.isNullOrBlank()) sessionKey = null

            try {
                protocol.putParam(RequestKey.KEY_appid, Configuration.appId)
                protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_platform, "hub")
                protocol.putParam(RequestKey.KEY_vid, vid)
                protocol.putParam(RequestKey.KEY_vid_type, vidType)
                protocol.putParam(RequestKey.KEY_sessionkey, sessionKey)
                protocol.putParam(RequestKey.KEY_uid_list, JSONArray(uidList))
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getVid Exception: $e")
            }
            return protocol
        }

        /**
         * Guest login reads only the guest values and never the account ones. Vid, type and
         * session key are sent together only when both vid and session key are non-blank. Vid type
         * is not checked, so it can go out as null when the other two exist. With no stored guest
         * session, only app id, DID and country are set before appendQueryParameters runs.
         */
        fun guestLogin(): Protocol<GuestLogin> {
            val protocol = Protocol {
                GuestLogin::class.java.newInstance()
            }

            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            try {
                protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
                protocol.putParam(RequestKey.KEY_did, did)

                if (vid.isNullOrBlank().not() && sessionKey.isNullOrBlank().not()) {
                    protocol.putParam(RequestKey.KEY_vid, vid)
                    protocol.putParam(RequestKey.KEY_vid_type, vidType)
                    protocol.putParam(RequestKey.KEY_sessionkey, sessionKey)
                }
                protocol.putParam(RequestKey.KEY_country, Android.getCountry())
                // The Protocol is passed as its own argument to the imported appendQueryParameters
                // extension. It runs after every other parameter is set and still inside the try,
                // so a failure there is logged like the others.
                protocol.appendQueryParameters(protocol)
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] guestLogin Exception: $e")
            }
            return protocol
        }

        /**
         * Account login sends the social UID and its session token from SocialKeys, plus the
         * resolved vid set. A stored account session is preferred over the guest one through the
         * selection below. With neither available, only app id, DID, platform, uid and token are
         * set before appendQueryParameters.
         */
        fun login(): Protocol<Login> {
            val protocol = Protocol {
                Login::class.java.newInstance()
            }

            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Account values win over guest values; a blank value counts as none
            if (accountVid.isNullOrBlank().not()) vid = accountVid else if (vid.isNullOrBlank()) vid = null
            if (accountVidType.isNullOrBlank().not()) vidType = accountVidType else if (vidType.isNullOrBlank()) vidType = null
            if (accountSessionKey.isNullOrBlank().not()) sessionKey = accountSessionKey else if (sessionKey.isNullOrBlank()) sessionKey = null

            try {
                protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
                protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_platform, "hub")
                // Uid and token are read inside the try and put as returned, with no blank check,
                // unlike the vid set below.
                protocol.putParam(RequestKey.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                protocol.putParam(RequestKey.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))

                // After the account-over-guest selection, the three vid values are sent only as a
                // group, and only when both vid and session key ended up non-blank.
                if (vid.isNullOrBlank().not() && sessionKey.isNullOrBlank().not()) {
                    protocol.putParam(RequestKey.KEY_vid, vid)
                    protocol.putParam(RequestKey.KEY_vid_type, vidType)
                    protocol.putParam(RequestKey.KEY_sessionkey, sessionKey)
                }
                protocol.appendQueryParameters(protocol)
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] login Exception: $e")
            }
            return protocol
        }

        /**
         * Unlike login, update reads only the guest vid, type and session key, with no account
         * override, and puts them without blank checks. The caller's updateVid goes under
         * KEY_update_vid alongside the social UID and token.
         */
        fun update(updateVid: String): Protocol<Update> {
            val protocol = Protocol {
                Update::class.java.newInstance()
            }

            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            try {
                protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
                protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_vid, vid)
                protocol.putParam(RequestKey.KEY_vid_type, vidType)
                protocol.putParam(RequestKey.KEY_sessionkey, sessionKey)
                protocol.putParam(RequestKey.KEY_platform, "hub")
                protocol.putParam(RequestKey.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                protocol.putParam(RequestKey.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                protocol.putParam(RequestKey.KEY_update_vid, updateVid)
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] update Exception: $e")
            }
            return protocol
        }

        /**
         * Resolves vid, type and session key account-first, like login, but puts all three even
         * when they resolved to null.
         */
        fun logout(): Protocol<Logout> {
            val protocol = Protocol {
                Logout::class.java.newInstance()
            }
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Account values win over guest values; a blank value counts as none
            if (accountVid.isNullOrBlank().not()) vid = accountVid else if (vid.isNullOrBlank()) vid = null
            if (accountVidType.isNullOrBlank().not()) vidType = accountVidType else if (vidType.isNullOrBlank()) vidType = null
            if (accountSessionKey.isNullOrBlank().not()) sessionKey = accountSessionKey else if (sessionKey.isNullOrBlank()) sessionKey = null

            try {
                protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
                protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_vid, vid)
                protocol.putParam(RequestKey.KEY_vid_type, vidType)
                protocol.putParam(RequestKey.KEY_sessionkey, sessionKey)
            } catch (e: Exception) {
                // Failures are printed with printStackTrace rather than going through LoggerImpl,
                // so they do not appear under Auth.TAG like the other builders' warnings.
                e.printStackTrace()
            }
            return protocol
        }
    }

    /**
     * [com.prilerex.hiveprotocol.activeuser] 에서 사용하는 [Protocol] 객체를 생성한다
     */
    object ActiveUser {
        /**
         * Sends a device profile: identifiers, OS version and API level, model, rooting and
         * emulator flags, advertising id and tracking limit, zone, country and app version.
         */
        fun updateDid() : Protocol<UpdateDid> {
            val protocol = Protocol {
                UpdateDid::class.java.newInstance()
            }
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            try {
                // Active-user builders put an explicit api name and platform "A", whereas the
                // login-center builders that set a platform use "hub".
                protocol.putParam(RequestKey.KEY_api, "update_did")
                protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
                protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_platform, "A")
                protocol.putParam(RequestKey.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.putParam(RequestKey.KEY_android_id, Android.getAndroidId())
                protocol.putParam(RequestKey.KEY_osversion, Android.getOSVersion())
                protocol.putParam(RequestKey.KEY_device, Android.deviceModel)
                // Rooting is encoded as the string "1" or "0", while the emulator and
                // limit-ad-tracking values are passed exactly as Android returns them.
                protocol.putParam(RequestKey.KEY_hacking, if (Android.isRooting) "1" else "0")
                protocol.putParam(RequestKey.KEY_emulator, Android.isEmulator())
                protocol.putParam(RequestKey.KEY_advertising_id, Android.getAdvertisingId())
                protocol.putParam(RequestKey.KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                protocol.putParam(RequestKey.KEY_zone, ConfigurationImpl.zone.name)
                protocol.putParam(RequestKey.KEY_country, Android.getCountry())
                // API level is converted to a string, so 33 is sent as "33".
                protocol.putParam(RequestKey.KEY_os_api_level, Android.getOSVersionCode().toString())
                protocol.putParam(RequestKey.KEY_app_version, Android.getAppVersion())
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] updateDid Exception: $e")
            }

            return protocol
        }

        /**
         * Every optional value is sent only when non-blank: the DID, the two stored agreement
         * scheme strings, and the logged-in vid. The vid comes from AuthImpl.loginedVid rather
         * than the Property keys the login-center builders read, so it reflects what AuthImpl
         * holds at call time.
         */
        fun agreement(): Protocol<Agreement> {
            val protocol = Protocol {
                Agreement::class.java.newInstance()
            }
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val agreementScheme = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
            val agreementExScheme = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)

            try {
                protocol.putParam(RequestKey.KEY_api, "agreement")
                protocol.putParam(RequestKey.KEY_appid, Configuration.appId)
                protocol.putParam(RequestKey.KEY_appversion, Android.getAppVersion())
                protocol.putParam(RequestKey.KEY_platform, "A")
                if (did.isNullOrBlank().not()) protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_country, Android.getCountry())
                if (agreementScheme.isNullOrBlank().not()) protocol.putParam(RequestKey.KEY_agreement, agreementScheme)
                if (agreementExScheme.isNullOrBlank().not()) protocol.putParam(RequestKey.KEY_agreement_ex, agreementExScheme)
                if (AuthImpl.loginedVid.isNullOrBlank().not()) protocol.putParam(RequestKey.KEY_vid, AuthImpl.loginedVid)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] agreement Exception: $e")
            }

            return protocol
        }

        fun getNotice(): Protocol<GetNotice> {
            val protocol = Protocol {
                GetNotice::class.java.newInstance()
            }
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val time = System.currentTimeMillis()
            // The offset is the default zone's offset from UTC in milliseconds at the current
            // instant, daylight saving included.
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())

            try {
                protocol.putParam(RequestKey.KEY_api, "get_notice")
                protocol.putParam(RequestKey.KEY_appid, Configuration.appId)
                protocol.putParam(RequestKey.KEY_appversion, Android.getAppVersion())
                protocol.putParam(RequestKey.KEY_platform, "A")
                if (did.isNullOrBlank().not()) protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.putParam(RequestKey.KEY_country, Android.getCountry())
                // The timestamp is local wall-clock time in whole seconds. At UTC+9 the offset is
                // 32400000 ms, so time 1000000000000 gives (1000000000000 + 32400000) / 1000 =
                // 1000032400, and the offset parameter becomes 32400. Integer division drops the
                // leftover milliseconds; a negative offset such as -18000000 gives -18000.
                protocol.putParam(RequestKey.KEY_timestamp, (time + timezoneOffset) / 1000)
                protocol.putParam(RequestKey.KEY_timezone_offset, timezoneOffset / 1000)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getNotice Exception: $e")
            }

            return protocol
        }

        /**
         * Sends the stored agreement-ex state as KEY_agreement_sms. An integer string such as "3"
         * becomes 3, while a missing value or one that fails to parse, such as "abc", becomes
         * JSONObject.NULL, so the key is always present. KEY_agreement_version is always sent as
         * 0.
         */
        fun getAgreement(): Protocol<GetAgreement> {
            val protocol = Protocol {
                GetAgreement::class.java.newInstance()
            }
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val authAgreementExState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_STATE)

            // The when yields Kotlin null only for a missing state. The check below turns that
            // into JSONObject.NULL as well, so both cases reach putParam as a JSON null.
            var desiredVersion: Any? = when {
                authAgreementExState == null -> null
                else -> try {
                    Integer.parseInt(authAgreementExState)
                } catch (e: Exception) {
                    JSONObject.NULL
                }
            }
            if (desiredVersion == null) {
                desiredVersion = JSONObject.NULL
            }

            try {
                protocol.putParam(RequestKey.KEY_api, "get_agreement")
                protocol.putParam(RequestKey.KEY_appid, Configuration.appId)
                protocol.putParam(RequestKey.KEY_appversion, Android.getAppVersion())
                protocol.putParam(RequestKey.KEY_platform, "A")
                if (did.isNullOrBlank().not()) protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.putParam(RequestKey.KEY_country, Android.getCountry())
                protocol.putParam(RequestKey.KEY_agreement_version, 0)
                protocol.putParam(RequestKey.KEY_agreement_sms, desiredVersion)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getAgreement Exception: $e")
            }

            return protocol
        }

        /**
         * Builds the download report from device and app details, the referrer held by
         * AnalyticsReferrerSender, and a versions object.
         */
        fun download(): Protocol<Download> {
            val protocol = Protocol {
                Download::class.java.newInstance()
            }
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val referrer = AnalyticsReferrerSender.referrer
            val versions = JSONObject()

            // The versions object is filled in its own try. If that fails, it is sent as it
            // stands, and the main parameter block below still runs.
            try {
                // Uses the set operator imported from lib.json; the next entry is added with
                // JSONObject.put directly.
                versions[RequestKey.KEY_hivev4] = "4.15.2.1KS"
                versions.put("core", "1.0.0")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                protocol.putParam(RequestKey.KEY_api, "download")
                protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
                protocol.putParam(RequestKey.KEY_appversion, Android.getAppVersion())
                protocol.putParam(RequestKey.KEY_platform, "A")
                protocol.putParam(RequestKey.KEY_did, did)
                protocol.putParam(RequestKey.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.putParam(RequestKey.KEY_osversion, Android.getOSVersion())
                protocol.putParam(RequestKey.KEY_device, Android.deviceModel)
                protocol.putParam(RequestKey.KEY_country, Android.getCountry())
                protocol.putParam(RequestKey.KEY_hacking, if (Android.isRooting) "1" else "0")
                protocol.putParam(RequestKey.KEY_emulator, Android.isEmulator())
                protocol.putParam(RequestKey.KEY_referrer, referrer)
                protocol.putParam(RequestKey.KEY_versions, versions)
                protocol.putParam(RequestKey.KEY_advertising_id, Android.getAdvertisingId())
                protocol.putParam(RequestKey.KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                protocol.putParam(RequestKey.KEY_zone, ConfigurationImpl.zone.name)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] download Exception: $e")
            }

            return protocol
        }

        /**
         * Parses the stored session data as a JSON array. If the data is missing or is not valid
         * JSON array text, the failure is swallowed and the sessions key is left out, while api,
         * app id and a non-blank DID are still sent. The stored data is not cleared by this
         * method.
         */
        fun sessionLog(): Protocol<SessionLog> {
            val protocol = Protocol {
                SessionLog::class.java.newInstance()
            }
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var sessionLog: JSONArray? = null
            try {
                val sessionData = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
                if (sessionData != null) {
                    sessionLog = JSONArray(sessionData)
                }
            } catch (e: Exception) {
                // nop
            }

            try {
                protocol.putParam(RequestKey.KEY_api, "session_log")
                protocol.putParam(RequestKey.KEY_appid, Configuration.appId)
                if (did.isNullOrBlank().not()) protocol.putParam(RequestKey.KEY_did, did)
                if (sessionLog != null) protocol.putParam(RequestKey.KEY_sessions, sessionLog)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] sessionLog Exception: $e")
            }

            return protocol
        }
    }
}
