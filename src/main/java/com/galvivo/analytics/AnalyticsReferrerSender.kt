/*
 * Reads the Google Play install referrer in a background coroutine and stores it under
 * "auth.referrer" when it is non-blank and differs from the stored value. A new referrer is also
 * handed to AnalyticsImpl inside a built INSTALL_REFERRER intent. Whether or not the referrer
 * changed, the stored referrer is posted to the server through a Protocol request whenever
 * "auth.is_sent_referrer" is not "true". That flag is reset to "false" for each new referrer and
 * set to "true" only after a successful response, so a failed post is tried again on a later send
 * call.
 */
package com.galvivo.analytics

import android.content.Context
import android.content.Intent
import app.hive.RequestKey.KEY_api
import app.hive.RequestKey.KEY_appid
import app.hive.RequestKey.KEY_appversion
import app.hive.RequestKey.KEY_referrer
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.Referrer
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object AnalyticsReferrerSender{

    /** @return referrer saved in properties */
    val referrer : String? get() = Property.INSTANCE.getValue("auth.referrer")

    /**
     * Reads the install referrer, stores it if it changed and sends it if not sent yet
     */
    internal fun send(context:Context) {
        LoggerImpl.i("[AnalyticsReferrerSender] send")

        // send returns at once; the lambda below runs only when playServiceReferrerStart invokes
        // its listener, which can happen after the launched block has finished.
        CoroutineScope(Dispatchers.Default).launch {
            playServiceReferrerStart(context) { referrer ->
                val savedReferrer = this@AnalyticsReferrerSender.referrer

                // Null, blank or unchanged referrers skip storing and forwarding; an unchanged
                // referrer leaves the sent flag as it was.
                if (referrer != null && !referrer.isBlank() && referrer != savedReferrer) {
                    Property.INSTANCE.setValue("auth.referrer", referrer)
                    // Setting the flag to "false" makes the check below post the new referrer even
                    // if an earlier one was already sent.
                    Property.INSTANCE.setValue("auth.is_sent_referrer", "false")
                    Property.INSTANCE.writeProperties()

                    // The referrer goes into an Intent with the INSTALL_REFERRER action and a
                    // "referrer" extra, the form passed to AnalyticsImpl.onReferrerReceive.
                    val testIntent = Intent().apply {
                        action = "com.android.vending.INSTALL_REFERRER"
                        putExtra("referrer", referrer)
                    }
                    AnalyticsImpl.onReferrerReceive(context, testIntent)
                }

                // This also runs when the listener got null, so a referrer stored earlier but
                // never posted is still sent.
                if (! isSentReferrer) {
                    sendToReferrer()
                }
            }
        }
    }

    /**
     * Any stored value other than "true", including a missing one, counts as not sent.
     */
    private val isSentReferrer : Boolean get() = Property.INSTANCE.getValue("auth.is_sent_referrer") ==  "true"

    /**
     * Get Play Service Referrer. google play install_referrer library
     */
    private fun playServiceReferrerStart(context:Context, listener:((String?) -> Unit)) {


        // Class.forName checks at runtime whether the install referrer library is present, so its
        // absence yields false instead of a crash.
        val isExistInstallReferrerClient = try {
            Class.forName("com.android.installreferrer.api.InstallReferrerClient")
            true
        }
        catch (e : Exception) {
            LoggerImpl.w("playServiceReferrerStart Exception: $e")
            false
        }

        LoggerImpl.d("[AnalyticsReferrerSender] isExistInstallReferrerClient($isExistInstallReferrerClient)")

        val isGooglePlayServicesAvailable = Android.isGooglePlayServicesAvailable(context = context)

        LoggerImpl.d("[AnalyticsReferrerSender] isGooglePlayServicesAvailable($isGooglePlayServicesAvailable)")

        // Both checks must pass; otherwise the listener gets null right away.
        if (isExistInstallReferrerClient && isGooglePlayServicesAvailable) {

            try {
                val referrerClient = InstallReferrerClient.newBuilder(context).build()
                referrerClient.startConnection(object : InstallReferrerStateListener {

                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        // Only OK delivers a referrer; every other response code passes null to
                        // the listener.
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                val response = referrerClient.installReferrer
                                val referrer = response.installReferrer
                                LoggerImpl.d("[AnalyticsReferrerSender] InstallReferrerClient response OK \n  " + referrer)
                                listener(referrer)
                            }
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED,
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED (" + responseCode + ')')
                                listener(null)
                            }
                            else -> {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED else (" + responseCode + ')')
                                listener(null)
                            }
                        }
                        // The connection is closed after this one response, but only while the
                        // client still reports ready.
                        val status = referrerClient.isReady
                        if (status == true) {
                            referrerClient.endConnection()
                        }
                    }

                    // A disconnect also passes null, so send's callback then only performs the
                    // unsent-flag check.
                    override fun onInstallReferrerServiceDisconnected() {
                        LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrer Service Disconnected")
                        listener(null)
                    }
                })
            }
            catch (e : Exception) {
                // Failures while building or connecting the client also end in null for the
                // listener.
                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient Exception: " + e)
                listener(null)
            }
        }
        else {
            LoggerImpl.w("[AnalyticsReferrerSender] google service not available")
            listener(null)
        }
    }

    /**
     * Protocol - Request carrying the saved referrer
     * @return referrer protocol
     */
    private fun referrer() = Protocol({ Referrer::class.java.newInstance() }).apply {
        // The request uses the referrer read from properties when it is built, not the value the
        // callback received.
        val referrer = this@AnalyticsReferrerSender.referrer
        try {
            // An exception from any putParam is only logged, so the Protocol is still returned and
            // sent with the parameters set before it.
            putParam(KEY_api,"referrer")
            putParam(KEY_appid,Android.getPackageName() ?: "")
            putParam(KEY_appversion,Android.getAppVersion())
            putParam(KEY_referrer,referrer)
        }catch (e: Exception) {
            LoggerImpl.w("[AnalyticsReferrerSender] referrer Exception: $e")
        }

    }

    /** Send referrer and mark it as sent on success */
    private fun sendToReferrer() {
        LoggerImpl.i("[AnalyticsReferrerSender] request Send Referrer")
        referrer().requestAsyncDefault { data ->

            val response = data.response

            // Only a non-null response with isSuccess true marks the referrer as sent; otherwise
            // the flag stays unset and a later send posts it again.
            if(response?.isSuccess == true) {
                Property.INSTANCE.setValue("auth.is_sent_referrer","true")
                Property.INSTANCE.writeProperties()
                LoggerImpl.i("[AnalyticsReferrerSender] Send Referrer success")
            } else {
                LoggerImpl.w("[AnalyticsReferrerSender] Send Referrer failed")
            }
        }
    }

}
