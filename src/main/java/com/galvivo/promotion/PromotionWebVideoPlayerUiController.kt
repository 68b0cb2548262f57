/*
 * Drives the promotion video's overlay: a close button that appears and disappears on timers, and
 * a root view that decides whether touches pass on to the player. The activity sets the delays and
 * the interaction flag right after constructing it, then calls setCloseButtonShowTimer or
 * showCloseButton from its play step. Showing the button starts a one-shot hide timer, and
 * hideCloseButton clears that timer so the next show starts a fresh one. The show timer is kept
 * for the controller's lifetime, so it runs once. The menu and the listener callbacks satisfy the
 * library interfaces and do nothing beyond keeping a local item list.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerError
import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerState
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController
import com.prilerex.androidyoutubeplayer.ui.menu.YouTubePlayerMenu
import com.galvivo.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener

@Suppress("unused")
class PromotionWebVideoPlayerUiController(
    view: View,
    youTubePlayer: YouTubePlayer,
    private val playerUiControllerListener: PlayerUiControllerListener
) : PlayerUiController, YouTubePlayerListener {
    /**
     * Receives the close-button tap; the activity answers by cancelling the video.
     */
    interface PlayerUiControllerListener {
        fun onCloseButton()
    }

    /**
     * Read on each touch of the root view; when false, the overlay consumes touches.
     */
    private var enableUserInteraction: Boolean = false
    /**
     * Delays in milliseconds for the one-shot timers below; they stay -1 until the activity sets
     * them.
     */
    private var delayToShowCloseButton: Long = -1L
    private var delayToHideCloseButton: Long = -1L

    private val rootView: View
    private val closeButton: ImageView

    /**
     * Non-null while a timer exists. The guards in setCloseButtonShowTimer and showCloseButton
     * check these so a second timer is not started.
     */
    private var timerCloseButtonShow: CountDownTimer? = null
    private var timerCloseButtonHide: CountDownTimer? = null

    private val youTubePlayerMenu: PromotionWebVideoPlayerMenu

    init {
        val context = Configuration.context
        youTubePlayerMenu = PromotionWebVideoPlayerMenu(context)
        closeButton = view.findViewById(Resource.getViewId(context,"iv_close_button"))
        // Decodes the close icon by resource name and sets a scaled bitmap of the same width and
        // height on the button.
        with (BitmapFactory.decodeResource(context.resources, Resource.getDrawableId(context, "hive_promotion_btn_native_x"))) {
            closeButton.setImageBitmap(Bitmap.createScaledBitmap(this, this.width, this.height, true))
        }
        // A tap reports to the listener, which the activity wires to onCancelVideo.
        closeButton.setTouchEffect(0x75FFFFFF) {
            playerUiControllerListener.onCloseButton()
        }
        // The button starts hidden until play, the show timer or a touch on the overlay makes it
        // visible.
        closeButton.visibility = View.GONE
        rootView = view.findViewById(Resource.getViewId(context, "youtube_control_dialog"))
        // Any ACTION_DOWN on the overlay shows the close button. Returning true consumes the
        // gesture so it does not pass on; with interaction enabled it returns false and the touch
        // continues to other views.
        rootView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        showCloseButton()
                    }
                }
                return !enableUserInteraction
            }
        })
    }

    fun setEnableUserInteraction(mEnableUserInteraction: Boolean) {
        enableUserInteraction = mEnableUserInteraction
    }

    fun setDelayToHideCloseButton(mDelayToHideCloseButton: Long) {
        delayToHideCloseButton = mDelayToHideCloseButton
    }

    /**
     * Starts the show timer at most once per controller. The reference is never cleared, so later
     * calls, such as a replay when looping, return early.
     */
    fun setCloseButtonShowTimer() {
        if (timerCloseButtonShow != null) {
            return
        }
        object: CountDownTimer(delayToShowCloseButton, 1000) {
            override fun onFinish() {
                // Posts to the main looper so the visibility change happens on the UI thread;
                // onTick is unused and only onFinish matters.
                Handler(Looper.getMainLooper()).post {
                    showCloseButton()
                }
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }.apply {
            start()
            timerCloseButtonShow = this
        }
    }

    fun setDelayToShowCloseButton(mDelayToShowCloseButton: Long) {
        delayToShowCloseButton = mDelayToShowCloseButton
    }

    /**
     * Makes the button visible on every call, but starts a hide timer only if none is pending, so
     * repeated taps do not push the hide time back. For example, with a 3000 ms hide delay, taps
     * at 0 s and 2 s still hide the button at 3 s.
     */
    fun showCloseButton() {
        closeButton.visibility = View.VISIBLE
        if (timerCloseButtonHide != null) {
            return
        }
        object: CountDownTimer(delayToHideCloseButton, 1000) {
            override fun onFinish() {
                Handler(Looper.getMainLooper()).post {
                    hideCloseButton()
                }
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }.apply {
            start()
            timerCloseButtonHide = this
        }
    }

    /**
     * Cancelling the timer and clearing its reference lets the next showCloseButton start a new
     * hide timer.
     */
    private fun hideCloseButton() {
        closeButton.visibility = View.GONE
        timerCloseButtonHide?.cancel()
        timerCloseButtonHide = null
    }

    override fun showUi(b: Boolean?): PlayerUiController {
        // b must not be null, since b!! throws NullPointerException. This toggles the whole
        // overlay, not just the close button.
        rootView.visibility = if (b!!) View.VISIBLE else View.GONE
        return this
    }

    /**
     * ------------------------------------------------------------------
     * Inner class for the YouTubePlayerMenu interface
     * ------------------------------------------------------------------
     */

    inner class PromotionWebVideoPlayerMenu(context: Context) : YouTubePlayerMenu {
        /**
         * Items are only stored here; show and dismiss do nothing with them.
         */
        private val menuItems: MutableList<MenuItem> = mutableListOf()

        fun addItem(menuItem: MenuItem): YouTubePlayerMenu {
            menuItems.add(menuItem)

            return this
        }

        fun dismiss() {
        }

        fun removeItem(menuItem: MenuItem): YouTubePlayerMenu {
            menuItems.remove(menuItem)

            return this
        }


        /**
         * An index outside the list throws IndexOutOfBoundsException.
         */
        fun removeItem(index: Int): YouTubePlayerMenu {
            menuItems.removeAt(index)

            return this
        }

        fun show(view: View) {

        }
    }
    /**
     * -------------------------------------------------------------------------------------
     * Player listener callbacks; this controller ignores player events.
     * -------------------------------------------------------------------------------------
     */

    override fun onReady(youTubePlayer: YouTubePlayer) {
        // do nothing
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerState) {
        // do nothing
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float?) {
        // do nothing
    }

    override fun onError(youTubePlayer: YouTubePlayer,
                         playerError: PlayerError
    ) {
        // do nothing
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer,
                           videoId: String
    ) {
        // do nothing
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer,
                                       loadedFraction: Float?
    ) {
        // do nothing
    }
}
