/*
 * Decides, after a policy lookup, whether sign-in must first show a policy web page. It shows the
 * page only when the lookup succeeded, reports a policy and gives a non-blank URL. Post data
 * carrying the user id is built, then a UI activity is launched whose lifecycle shows the page.
 * The callback then runs once the page closes or fails. On every other path it is invoked at once.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity

import kotlin.Unit

import lib.utils.initPostData
import lib.utils.putValue

import app.hive.RequestKey

import org.json.JSONObject

internal class GdprAgreementCallback(private val callback: () -> Unit) : Function2<ResultAPI, GetPolicy, Unit> {
    override fun invoke(resultApi: ResultAPI, getPolicy: GetPolicy) {
        // An example: a success result with isPolicy true but a URL of only spaces skips the page
        // and calls back directly.
        if (resultApi.isSuccess && getPolicy.response.isPolicy && !getPolicy.response.url.isBlank()) {
            val jsonPostData = JSONObject()
            jsonPostData.initPostData()
            try {
                jsonPostData.putValue(RequestKey.KEY_uid, getPolicy.response.idpUserId)
            } catch (ex: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[signIn] invalid post data. $ex")
                callback.invoke()
                return
            }

            val postdata = jsonPostData.toString()
            // The launch is attached to the most recent activity; from here the callback is owned
            // by the web view listener.
            HiveUiActivity.launch(HiveActivity.recentActivity, GdprPolicyActivityLifecycle(getPolicy, postdata, callback))
        } else {
            callback.invoke()
        }
    }
}
