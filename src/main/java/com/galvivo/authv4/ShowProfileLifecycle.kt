/*
 * Opens a web view dialog on a player's profile page and reports how it ended through
 * AuthV4ShowProfileListener. onCreate builds the profile URL, sends postData to it and shows the
 * dialog. A load error becomes a network failure result, and a normal finish becomes success.
 * Every listener call is posted to AuthV4Impl.mainLooperHandler, so it runs on the main thread
 * after the web view callback returns. When the viewed profile is the signed-in player's own, a
 * getProfile call runs first and the success is reported from its callback.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

import app.endpoint.EndpointResolver

class ShowProfileLifecycle(private val targetPlayerId: Long,
                           private val postData: String,
                           private val playerInfo: PlayerInfo,
                           private val apiName: String,
                           private val listener: AuthV4ShowProfileListener) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, and onDestroy reads it, so reaching onDestroy without onCreate would
     * throw UninitializedPropertyAccessException.
     */
    internal lateinit var dialog : AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The player id is appended as the last path segment, so id 1001 gives viewProfileInfoPath
        // followed by "/1001".
        val url = EndpointResolver.ProfileHosts.viewProfileInfoPath + "/" + targetPlayerId
        dialog = AuthV4WebViewDialog(activity, url, postData, "", "", AuthV4WebViewDialog.CloseButtonType.TYPE_THEME, object: AuthV4WebViewDialog.AuthV4WebViewDialogListener {
            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                val resultMsg: String = "[showProfile] webView Error : errorCode : $errorCode" + " decsription : $description" + " failingURL : $failingUrl"
                LoggerImpl.dL(AuthV4.TAG, resultMsg)
                LoggerImpl.dR(AuthV4.TAG, "[showProfile] webView Error : errorCode : $errorCode" + " decsription : $description" + " failingURL")

                val result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, resultMsg)

                // Because the callback is posted rather than called directly, the listener runs
                // after activity.finish() below has already been called.
                AuthV4Impl.mainLooperHandler.post(object: Runnable {
                    override fun run() {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                        listener.onAuthV4ShowProfile(result)
                    }
                })
                activity.finish()
            }

            override fun onWebViewFinish(select: String?) {
                val resultMsg: String = "[showProfile] webView finish: $select"
                LoggerImpl.d(AuthV4.TAG, resultMsg)

                // 본인 프로필인 경우 업데이트
                if(playerInfo.playerId == targetPlayerId) {
                    val targetPlayer = ArrayList<Long>()
                    targetPlayer.add(targetPlayerId)

                    AuthV4Impl.getProfile(targetPlayer, object : AuthV4GetProfileListener {   // 사용자 프로필 목록
                        override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?) {
                            LoggerImpl.d(AuthV4.TAG, "[showProfile] getProfile me: $result")

                            // Success is reported whatever getProfile returned, and its own result
                            // is only logged above.
                            val result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, resultMsg)
                            AuthV4Impl.mainLooperHandler.post(object: Runnable {
                                override fun run() {
                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                                    listener.onAuthV4ShowProfile(result)
                                }
                            })
                        }
                    })
                } else {
                    val result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, resultMsg)

                    AuthV4Impl.mainLooperHandler.post(object: Runnable {
                        override fun run() {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                            listener.onAuthV4ShowProfile(result)
                        }
                    })
                }
                // Runs right after getProfile is started, without waiting for its callback, so the
                // activity may already be finishing when the listener is told.
                activity.finish()
            }
        })
        dialog.show()
    }


    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
