/*
 * Plays one YouTube video full screen for a promotion and tells the caller how playback ended.
 * initYouTubePlayerView turns the query string into player options and initializes the player by
 * hand. It then swaps the stock controls for a promotion layout and hands that layout to
 * PromotionWebVideoPlayerUiController with the configured delays and interaction flag. Once the
 * player is ready, play loads or cues the video; the ended state either replays it or calls
 * onFinishVideo, and the close button calls onCancelVideo. Both end paths set an OK result
 * carrying a code in the "result" extra, record it in mResult and finish.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerError
import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerState
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions
import com.prilerex.androidyoutubeplayer.player.views.LegacyYouTubePlayerView
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONException
import org.json.JSONObject

class PromotionWebVideoActivity: AppCompatActivity() {

    /**
     * Lets the close-button listener, an anonymous object, reach this activity's methods.
     */
    @JvmField
    internal val mActivity: PromotionWebVideoActivity = this
    /**
     * When true, play loads and starts the video and delays the close button; when false it only
     * cues the video and shows the close button at once.
     */
    @JvmField
    internal var mAutoPlay = false
    /**
     * Milliseconds the controller waits after autoplay starts before it shows the close button.
     */
    @JvmField
    internal var mDelayToShowCloseButton = -1L
    /**
     * Milliseconds the close button stays visible once shown before the controller hides it.
     */
    @JvmField
    internal var mDelayToHideCloseButton = -1L
    /**
     * When false, the controller's overlay consumes touches so they do not pass on to the player.
     */
    @JvmField
    internal var mEnableUserInteraction = false
    /**
     * When true, reaching the ended state restarts the video through play instead of finishing.
     */
    @JvmField
    internal var mLoop = false
    /**
     * Raw encoded query string; each of its parameters except playlist becomes a player option.
     */
    @JvmField
    internal var mQueryParameter: String? = null
    /**
     * Last result code set by onFinishVideo or onCancelVideo; it stays UNDEFINED_RESULT until one
     * of them runs.
     */
    @JvmField
    internal var mResult = UNDEFINED_RESULT
    @JvmField
    internal var mYTPlayerView: YouTubePlayerView? = null
    @JvmField
    internal var mYTVideoId: String? = null
    private var promotionWebVideoPlayerUiController: PromotionWebVideoPlayerUiController? = null
    /**
     * Must be assigned before onCancelVideo or onFinishVideo runs, or reading it throws
     * UninitializedPropertyAccessException; its extras are copied into the result intent.
     */
    lateinit var mIntent: Intent

    fun onCancelVideo() {
        // Posting to the main looper puts setResult and finish on the UI thread whatever thread
        // calls this; setResult comes first so the caller receives the code.
        Handler(mainLooper).post {
            mIntent.apply {
                // Copy of mIntent, so the caller gets back its original extras plus the result
                // code; the finish below resolves to the activity's finish.
                val data = Intent(this)
                data.putExtra("result", VIDEO_PLAY_CANCELED)
                mActivity.setResult(Activity.RESULT_OK, data)

                mResult = VIDEO_PLAY_CANCELED

                finish()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Same sequence as onCancelVideo but reports VIDEO_PLAY_FINISHED; it is reached when a video
     * that does not loop ends.
     */
    fun onFinishVideo() {
        Handler(mainLooper).post {
            mIntent.apply {
                val data = Intent(this)
                data.putExtra("result", VIDEO_PLAY_FINISHED)
                mActivity.setResult(Activity.RESULT_OK, data)

                mResult = VIDEO_PLAY_FINISHED

                finish()
            }
        }
    }

    /**
     * Overrides without calling super, so the back key does not close the activity.
     */
    override fun onBackPressed() {}

    fun initYouTubePlayerView() {
        // Registers the view as a lifecycle observer so it receives this activity's lifecycle
        // events.
        mYTPlayerView?.let {
            lifecycle.addObserver(it)
        }

        // Every query parameter except "playlist" becomes a player option.
        val playerOptions = JSONObject()
        // For example "autoplay=1&controls=0&playlist=abc" yields {"autoplay":"1","controls":"0"}.
        // Values stay strings, and a name that repeats keeps its first value.
        if (!TextUtils.isEmpty(mQueryParameter)) {
            val uriBuilder = Uri.Builder()
            uriBuilder.encodedQuery(mQueryParameter)
            val uri = uriBuilder.build()
            for (parameter in uri.queryParameterNames) {
                if (parameter == "playlist") {
                    continue
                }
                val value = uri.getQueryParameter(parameter)
                try {
                    playerOptions.put(parameter, value)
                } catch (e: JSONException) {
                    // A key the JSON object rejects is logged and skipped, and the remaining
                    // options still apply.
                    e.printStackTrace()
                }
            }
        }

        val playerListener = object : AbstractYouTubePlayerListener() {
            override fun onError(youTubePlayer: YouTubePlayer?,
                                 error: PlayerError?) {
                super.onError(youTubePlayer,
                    error)
            }

            override fun onReady(youTubePlayer: YouTubePlayer) {
                // The video is started only after the player reports that it is ready.
                play(youTubePlayer)
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer,
                                       state: PlayerState?) {
                super.onStateChange(youTubePlayer,
                    state)
                LoggerImpl.i(TAG, "PlayerState : $state")
                // Only ENDED is acted on. When looping, play runs again, and the show-timer guard
                // in the controller keeps the close-button delay from starting over.
                if (state == PlayerState.ENDED) {
                    if (!mLoop) {
                        onFinishVideo()
                    } else {
                        play(youTubePlayer)
                    }
                }
            }
        }

        // Manual initialization is only allowed when automatic initialization is off.
        mYTPlayerView?.let {
            val options = IFramePlayerOptions(playerOptions)
            if (it.enableAutomaticInitialization) {
                throw IllegalStateException("YouTubePlayerView: If you want to initialize this view manually, you need to set 'enableAutomaticInitialization' to false")
            }
            it.legacyTubePlayerView.initialize(playerListener, true, options)
        }

        // Hides the stock controls before they are replaced below.
        mYTPlayerView?.playerUiController?.showUi(false)

        // Replace the default player UI with the promotion control layout.
        val controlView = mYTPlayerView?.let {
            val layoutId = Resource.getLayoutId(Configuration.context, "promotion_video_control_dialog")
            val legacyPlayerView: LegacyYouTubePlayerView = it.legacyTubePlayerView
            // Removes every child after the first, then marks the view as using a custom UI so the
            // inflated layout becomes the control surface.
            legacyPlayerView.removeViews(1, legacyPlayerView.childCount - 1)
            legacyPlayerView.isUsingCustomUi = true
            // When a root is given, View.inflate adds the layout to legacyPlayerView and returns
            // legacyPlayerView itself. controlView is therefore that container, and the controller
            // looks up its views inside it.
            View.inflate(legacyPlayerView.context, layoutId, legacyPlayerView)
        }

        val youTubePlayer = mYTPlayerView?.youTubePlayer
        val controllerListener = object: PromotionWebVideoPlayerUiController.PlayerUiControllerListener {
            override fun onCloseButton() {
                mActivity.onCancelVideo()
            }
        }
        // The controller is built only when both the layout and the player exist; otherwise the
        // controller field stays null and the ?. calls in play do nothing.
        if (controlView != null && youTubePlayer != null) {
            val controller = PromotionWebVideoPlayerUiController(controlView,
                youTubePlayer,
                controllerListener)
            controller.setDelayToHideCloseButton(mDelayToHideCloseButton)
            controller.setDelayToShowCloseButton(mDelayToShowCloseButton)
            controller.setEnableUserInteraction(mEnableUserInteraction)
            promotionWebVideoPlayerUiController = controller
        }

        mYTPlayerView?.let {
            // Registers the controller as a player listener; all its callbacks are empty, so this
            // does not change playback.
            it.legacyTubePlayerView.youTubePlayer.addListener(promotionWebVideoPlayerUiController)
        }

        mYTPlayerView?.let {
            it.legacyTubePlayerView.enterFullScreen()
        }
    }

    /**
     * Starts from 0 seconds. With mAutoPlay, loadVideo begins playback and the close button
     * appears after mDelayToShowCloseButton. Otherwise cueVideo prepares the video without playing
     * it, and the close button shows at once and starts its hide timer.
     */
    fun play(youTubePlayer: YouTubePlayer) {
        if (mAutoPlay) {
            youTubePlayer.loadVideo(mYTVideoId, 0f)
            promotionWebVideoPlayerUiController?.setCloseButtonShowTimer()
        } else {
            youTubePlayer.cueVideo(mYTVideoId, 0f)
            promotionWebVideoPlayerUiController?.showCloseButton()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            super.attachBaseContext(HiveActivity.attachBaseContext(it))
        }
    }

    companion object {
        internal const val TAG = "PromotionWebVideoActivity"
        /**
         * Codes put in the "result" extra of the OK result and mirrored in mResult.
         */
        val VIDEO_PLAY_FINISHED = 0
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2
        val UNDEFINED_RESULT = -1
    }
}
