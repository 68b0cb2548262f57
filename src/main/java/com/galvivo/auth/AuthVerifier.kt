/*
 * Decides at start-up whether the download log must go out, keeping the DID and app version in the
 * property store, then starts a session. Sessions are timed from activity start to stop and
 * appended to a JSON array under SESSION_DATA. They are sent by the session log on the next
 * startSession(true), which empties the store only on success. A sessionStartTime of zero means no
 * session is open.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import org.json.JSONArray
import org.json.JSONObject

/**
 * Auth v1 device checks after the agreement: the download log (first install or a new app
 * version; its answer carries the DID) and the play sessions sent with the session log.
 */
internal object AuthVerifier {

    private var sessionStartTime = 0L

    /**
     * Sends the download log when the app version differs from the one stored (or none is
     * stored, or no DID is known yet), stores the DID and version it answers, then calls onFinish
     * whatever the answer.
     */
    fun verifier(onFinish: () -> Unit) {
        val curVersion = Android.getAppVersion()
        val savedVersion = Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION)
        val did = Property.INSTANCE.getValue(AuthKeys.DID)

        // Both versions are trimmed before comparing. A null current version never equals a stored
        // one, so in that case the log is sent.
        if (savedVersion != null && savedVersion.trim() == curVersion?.trim() && !did.isNullOrBlank()) {
            startSession(true)
            onFinish()
            return
        }

        AuthNetwork.ActiveUser.download().requestAsyncDefault {
            if (it.response.isSuccess) {
                if (it.response.deviceId.isNotBlank()) {
                    Property.INSTANCE.setValue(AuthKeys.DID, it.response.deviceId)
                }
                // The version is stored even when the answer has a blank DID. If no DID was saved
                // earlier, the blank-DID check then sends the log again on the next start.
                Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, curVersion)
                Property.INSTANCE.writeProperties()
            } else {
                LoggerImpl.w(Auth.TAG, "[AuthVerifier] download log failed")
            }
            // On failure nothing is stored, so the next start tries the log again; the session
            // starts either way.
            startSession(true)
            onFinish()
        }
    }

    /**
     * Starts timing a session; with sendStored, sessions stored earlier go out first.
     */
    fun startSession(sendStored: Boolean) {
        sessionStartTime = System.currentTimeMillis()
        // A blank store means there is nothing to send, so no request is made.
        if (sendStored && !Property.INSTANCE.getValue(AuthKeys.SESSION_DATA).isNullOrBlank()) {
            AuthNetwork.ActiveUser.sessionLog().requestAsyncDefault {
                if (it.response.isSuccess) {
                    // Clearing only on success keeps the stored sessions for the next attempt when
                    // the request fails.
                    Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, "")
                    Property.INSTANCE.writeProperties()
                }
            }
        }
    }

    fun onActivityStarted() {
        // Leaves a running timer alone, so a second start doesn't reset it.
        if (sessionStartTime == 0L) {
            sessionStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Stores the session that ends now (start and end in seconds) for the next session log.
     */
    fun onActivityStoped() {
        // Without an open session nothing is stored, so a stop not preceded by a start adds no
        // entry.
        if (sessionStartTime == 0L) return

        // Unreadable stored text is replaced by an empty array, dropping whatever it held.
        val sessions = try {
            JSONArray(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        // Milliseconds are divided by 1000 with truncation, so a session from 5500 to 65999 ms is
        // stored as start 5 and end 65.
        sessions.put(JSONObject().put("start", sessionStartTime / 1000).put("end", System.currentTimeMillis() / 1000))
        // Zeroing closes the session so the next onActivityStarted opens a new one.
        sessionStartTime = 0L

        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, sessions.toString())
        Property.INSTANCE.writeProperties()
    }
}
