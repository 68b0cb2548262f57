/*
 * Runs a promotion dialog for the lifetime of the hosting activity. onCreate marks promotion as
 * showing in shared state, builds a PromotionDialog from the converted web view list, and
 * publishes the dialog and its listener through PromotionImpl's static fields. The listener
 * forwards close, show and playback events to the caller's listener; its close callbacks also
 * dismiss the dialog, clear those fields and finish the activity. onDestroy triggers the close
 * path again, which does nothing if the listener was already cleared. Image banner taps are logged
 * to the server, and only an HTTP 200 reply turns the banner link into a Scheme that is processed
 * on the main thread.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewListener
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.Promotion.PromotionWebviewType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Scheme
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewImageBanner
import core.common.app.state.StateManager
import org.json.JSONObject
import unnamed.PromotionDialog

internal class PromotionActivityLifecycle(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val bShowAlways: Boolean,
    private val fApiName: String,
    private val promotionWebviewType: Promotion.PromotionWebviewType,
    private val listener: PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, so onConfigurationChanged and onDestroy must not run before it, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var dialog: PromotionDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        LoggerImpl.i(PromotionDialog.TAG, "Call onConfigurationChanged()")
        // Every child of the container is cast to PromotionView, so a child of any other type
        // would throw ClassCastException here.
        for (i in 0 until dialog.container.childCount) {
            val promotionView = dialog.container.getChildAt(i) as PromotionView
            promotionView.reCreate()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // Set to true for as long as this activity lives, and reset to false in onDestroy.
        StateManager.getInstance().state.promotionShowing.set(true)

        val dialogListener = object : PromotionDialog.PromotionDialogListener {
            // The dismiss-and-report block runs only while PromotionImpl still holds a dialog.
            // Clearing mPromotionDialogListener means the later call from onDestroy finds null and
            // reports nothing a second time. The dialog reference is nulled and the activity
            // finished in every case.
            override fun needDialogClosed(result: ResultAPI) {
                PromotionImpl.mPromotionDialog?.run {
                    dismiss()
                    PromotionImpl.mPromotionDialogListener = null
                    PromotionImpl.mShowing = false
                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                    listener?.onPromotionView(result, PromotionViewResultType.CLOSED)
                }
                PromotionImpl.mPromotionDialog = null
                activity.finish()
            }

            override fun needDialogClosed(result: ResultAPI, scheme: String) {
                PromotionImpl.mPromotionDialog?.run {
                    dismiss()
                    PromotionImpl.mPromotionDialogListener = null
                    PromotionImpl.mShowing = false
                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                    // BANNER and BANNER_DETAIL report CLOSED, and every other webview type reports
                    // GOBACK, for the same result.
                    when (promotionWebviewType) {
                        PromotionWebviewType.BANNER,
                        PromotionWebviewType.BANNER_DETAIL -> listener?.onPromotionView(
                            result,
                            PromotionViewResultType.CLOSED
                        )

                        else -> listener?.onPromotionView(result, PromotionViewResultType.GOBACK)
                    }
                }
                PromotionImpl.mPromotionDialog = null
                activity.finish()
            }

            override fun onDialogShow() {
                val result = ResultAPI()
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                listener?.onPromotionView(result, PromotionViewResultType.OPENED)
            }

            // Finishes the activity without clearing the PromotionImpl fields. If onDestroy then
            // runs, the still-registered listener's needDialogClosed dismisses the dialog and
            // reports CLOSED.
            override fun onPlaybackFinish(result: ResultAPI) {
                listener?.onPromotionView(result, PromotionViewResultType.FINISH_PLAYBACK)
                activity.finish()
            }

            override fun onPlaybackStart(result: ResultAPI) {
                listener?.onPromotionView(result, PromotionViewResultType.START_PLAYBACK)
            }
        }
        // Registered before the dialog is built, so onDestroy can reach the close path through
        // PromotionImpl.
        PromotionImpl.mPromotionDialogListener = dialogListener

        val newWebViewInfoList = PromotionImpl.convertWebViewInfoList(webViewInfoList)
        val promotionDialog = PromotionDialog(
            activity,
            newWebViewInfoList,
            dialogListener,
            null
        ).also {
            // Both the always-show flag and the force-show flag take the same value.
            it.isShowAlways = bShowAlways
            it.forceShow = bShowAlways
            it.schemeProcessor = { it1 -> PromotionImpl.processPromotionScheme(it1) }
            it.postDataGenerator = { webViewInfo, locale ->
                val data =
                    PromotionImpl.generatePromotionViewPostData(webViewInfo, locale)
                data
            }

            it.imageBannerListener = object : PromotionViewImageBanner.PromotionViewImageBannerListener {
                override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
                    // Converts the view's info into the network type by serialising it with
                    // toString and parsing the text with JSONObject. If that text is not valid
                    // JSON, a JSONException is thrown.
                    val copyWebViewInfo = PromotionNetwork.WebViewInfo(
                        JSONObject(
                            webViewInfo.toString()
                        )
                    )
                    // The open log is sent with an empty callback, so its outcome is ignored.
                    PromotionNetwork.newsLogOpenAPI(copyWebViewInfo) {}
                }

                override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
                    val copyWebViewInfo = PromotionNetwork.WebViewInfo(
                        JSONObject(
                            webViewInfo.toString()
                        )
                    )
                    PromotionNetwork.newsLogClickAPI(copyWebViewInfo) {
                        // There are two gates, transport success and then status 200. Failing
                        // either one logs a warning and returns, so no navigation happens.
                        if (!it.response.isSuccess) {
                            LoggerImpl.wL(Promotion.TAG, "[newsLogClick] request failed : ${it.response}")
                            return@newsLogClickAPI
                        }
                        if (it.response.response.httpStatusCode != 200) {
                            LoggerImpl.wL(Promotion.TAG, "[newsLogClick] response failed : ${it.response}")
                            return@newsLogClickAPI
                        }

                        // Without an interwork URL, the banner link is used with the tracking ids appended
                        val urlString = webViewInfo.bannerDetail?.interworkUrl?.takeIf { it.isNotBlank() } ?: kotlin.run {
                            StringBuilder().apply {
                                append(webViewInfo.bannerDetail?.bannerLink)

                                if (!it.response.clickTail.isBlank()) {
                                    append("&")
                                    append("cid=")
                                    append(it.response.clickId)
                                    append("&")
                                    append("tid=")
                                    append(it.response.clickTail)
                                }
                            }.toString()
                        }

                        val parse = Uri.parse(urlString)

                        val parameters = mutableMapOf<String, String?>()

                        // If reading one key throws, the stack trace is printed and only that key
                        // is left out of the map.
                        for (key in parse.queryParameterNames) {
                            try {
                                parameters[key] = parse.getQueryParameter(key)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // The Scheme holds the parsed parts, the collected query map and the full
                        // URL string.
                        val targetScheme = Scheme(
                            parse.scheme,
                            parse.host,
                            parse.path,
                            parameters,
                            parse.toString()
                        )
                        // The thread the click callback runs on is not set here, so scheme
                        // handling is posted to the main looper.
                        Handler(Looper.getMainLooper()).post {
                            PromotionImpl.processPromotionScheme(targetScheme)
                        }
                    }
                }
            }
        }
        // Published so the close callbacks above can find and dismiss this dialog.
        PromotionImpl.mPromotionDialog = promotionDialog

        dialog = promotionDialog
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Reports CLOSED with an empty ResultAPI only if no close callback has cleared the
        // listener yet.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())

        // The dialog is dismissed directly only when isCalledFinish() returns false.
        if (!isCalledFinish()) {
            dialog.dismiss()
        }

        StateManager.getInstance().state.promotionShowing.set(false)
        super.onDestroy(activity)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Activity results are passed straight to PromotionImpl, which takes the activity together
        // with the codes and data.
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }
}
