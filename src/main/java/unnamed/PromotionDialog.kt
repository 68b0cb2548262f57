/*
 * Shows a full-screen translucent dialog that, on show(), builds one promotion view per
 * WebViewInfo and adds them in list order to one FrameLayout, so later views cover earlier ones.
 * Each view gets its post body from postParamListener, its scheme events through mSchemeEventFunc,
 * and a PromotionCloseListener bound to this dialog. finalDestroy does not dismiss anything
 * itself; it only reports to mListener. The flags and postParamListener are read only while show()
 * creates the views, so they must be set before it.
 */
package unnamed

import android.app.ActionBar
import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.ui.Scheme
import com.galvivo.ui.promotion.PromotionCustomViewBanner
import com.galvivo.ui.promotion.PromotionCustomViewFullscreen
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewBanner
import com.galvivo.ui.promotion.PromotionViewFullscreen
import com.galvivo.ui.promotion.PromotionViewImageBanner

/**
 * Full-window dialog over the given activity that stacks one promotion view per web view entry,
 * the last entry on top. A view's close button, a close/goback scheme or the back key report the
 * close to mListener, which dismisses the dialog.
 */
class PromotionDialog @JvmOverloads constructor(
    val activity: Activity,
    private val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
    val mListener: PromotionDialogListener,
    supportActionBar: ActionBar? = null
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    /**
     * Within this class, only needDialogClosed (with or without a scheme) and onDialogShow are
     * called.
     */
    interface PromotionDialogListener {
        fun needDialogClosed(result: ResultAPI)

        fun needDialogClosed(result: ResultAPI, scheme: String)

        fun onDialogShow()

        fun onPlaybackStart(result: ResultAPI)

        fun onPlaybackFinish(result: ResultAPI)
    }

    /** Posts the views' pages as forced ("on"), which keeps their "do not show today" button. */
    var forceShow = false
    var isShowAlways = false
    /** Custom contents use the custom view layouts (with navigation bar). */
    var isCustomContent = false

    /**
     * This is the one handler behind schemeListener and schemeProcessor, so setting either
     * replaces it.
     */
    var mSchemeEventFunc: ((Scheme) -> Boolean)? = null
    var schemeListener: ((Scheme) -> Boolean)?
        get() = mSchemeEventFunc
        set(value) { mSchemeEventFunc = value }
    var schemeProcessor: ((Scheme) -> Boolean)?
        get() = mSchemeEventFunc
        set(value) { mSchemeEventFunc = value }

    /** Makes the body posted to a view's page from its web view info and "on"/"off" forced. */
    var postParamListener: ((PromotionView.WebViewInfo, String) -> String)? = null
    var postDataGenerator: ((PromotionView.WebViewInfo, String) -> String)?
        get() = postParamListener
        set(value) { postParamListener = value }

    /**
     * Handed only to image-banner views as they are created, so setting it after show() does not
     * reach them.
     */
    var imageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null

    /**
     * Created once with the dialog; each show() adds another view per entry without removing
     * earlier ones.
     */
    val container = FrameLayout(activity)
    val webViewWrapperContainer: FrameLayout
        get() = container

    override fun show() {
        setContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val forced = if (forceShow) "on" else "off"
        for (webViewInfo in webViewInfoList) {
            val view = createView(webViewInfo)
            // Without postParamListener the view's mPostdata is null.
            view.mPostdata = postParamListener?.invoke(webViewInfo, forced)
            // The handler is looked up when an event arrives, so a later change still applies;
            // with no handler, every scheme answers false.
            view.schemeEventFunc = { scheme -> mSchemeEventFunc?.invoke(scheme) ?: false }
            view.setOnButtonClickedListener(PromotionCloseListener(this))
            container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            view.show()
        }
        // The window opens only after every view has been added, and the owner is told afterwards.
        super.show()
        mListener.onDialogShow()
    }

    private fun createView(webViewInfo: PromotionView.WebViewInfo): PromotionView {
        val showAlways = if (isShowAlways) "1" else "0"
        // The first matching case wins. For example, with isCustomContent false, a bannerDetail
        // and webBanner null, use is null, not 1, so an image banner is created; with use 1 it
        // falls through to the style check. Custom content checks appearance.type instead of
        // style.
        return when {
            isCustomContent && webViewInfo.appearance?.type == "fullscreen" -> PromotionCustomViewFullscreen(activity, webViewInfo, showAlways)
            isCustomContent -> PromotionCustomViewBanner(activity, webViewInfo, showAlways)
            webViewInfo.bannerDetail != null && webViewInfo.webBanner?.use != 1 ->
                PromotionViewImageBanner(activity, webViewInfo, showAlways).also {
                    it.setOnPromotionViewImageBannerListener(imageBannerListener)
                }
            webViewInfo.style == "fullscreen" -> PromotionViewFullscreen(activity, webViewInfo, showAlways)
            else -> PromotionViewBanner(activity, webViewInfo, showAlways)
        }
    }

    /**
     * Reports the close: with a scheme (e.g. "goback") through needDialogClosed(result, scheme),
     * otherwise as a plain close.
     */
    fun finalDestroy(scheme: String) {
        LoggerImpl.i(TAG, "finalDestroy($scheme)")
        // A blank scheme, such as the back key's "", is reported as a plain close.
        if (scheme.isBlank()) mListener.needDialogClosed(ResultAPI())
        else mListener.needDialogClosed(ResultAPI(), scheme)
    }

    fun close(scheme: String) = finalDestroy(scheme)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super.onBackPressed is not called, so the back key only reports a close and leaves the
        // dialog to mListener.
        close("")
    }

    companion object {
        val TAG = PromotionDialog::class.java.simpleName

        /**
         * "Do not show again today" for the given webview type: stores today as its force time.
         */
        fun offAuto(type: String, pid: Int) {
            LoggerImpl.i(TAG, "offAuto type: $type, pid: $pid")
            // Only type is stored; pid appears only in the log line.
            PromotionImpl.saveForceTime(type)
        }
    }
}
