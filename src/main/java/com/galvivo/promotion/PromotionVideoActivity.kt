/*
 * Plays a promotional YouTube video full screen and reports how it ended through the activity
 * result. The YouTube player API is tried first; if it fails to initialize, playWithVideoView
 * pulls a direct stream URL with YouTubeExtractor and plays it in a VideoView instead. Both paths
 * lazily create a YouTubeControlDialog once playback is under way: in the YouTube path it shows on
 * pause and is dismissed on play, and dismissing it resumes the player. The dialog's close button
 * appears after a delay counted from a stored start time. Every terminal path calls prepareFinish
 * first, then sets a result code on a copy of mIntent and finishes.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.VideoView

import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import java.util.Arrays
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import javax.net.ssl.HttpsURLConnection

internal class PromotionVideoActivity : YouTubeBaseActivity() {
    private val mActivity: PromotionVideoActivity = this
    private var mCurrentPosition: Int = 0

    private lateinit var mIntent: Intent
    private var mVideoView: VideoView? = null
    private var mYTCtrlDialog: YouTubeControlDialog? = null
    private var mYTDeveloperKey: String? = null
    private var mYTPlayer: YouTubePlayer? = null
    private var mYTPlayerView: YouTubePlayerView? = null
    private var mYTVideoId: String = ""

    /**
     * A show delay of zero or less makes the close button appear at once; a hide delay below zero,
     * as with the -1 default, means the button is never hidden automatically.
     */
    private var mDelayToShowCloseButton: Long = -1L
    private var mDelayToHideCloseButton: Long = -1L

    /**
     * 홍보 비디오의 Play 상태
     */
    private var ytPlayerState: YTPlayerState = YTPlayerState.STOPED

    /**
     * 유튜브 영상 컨트롤바
     */
    inner class YouTubeControlDialog(context: Context) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
        /**
         * Bound on the first showCloseButton call; null until then, which is how that method knows
         * to load the image and attach the click handler.
         */
        internal var ivCloseButton: ImageView? = null
        /**
         * Both timers are kept so dismiss can cancel them and no callback touches the views after
         * the dialog closes.
         */
        internal var showCloseButtonTimer: Timer? = null
        internal var hideCloseButtonTimer: Timer? = null

        init {
            // Not cancelable, so the back key cannot close the dialog; it leaves only through
            // dismiss or the close button.
            setCancelable(false)

            this.window?.decorView?.let { decorView ->
                Android.setOnSystemUiVisibilityChangeListener(decorView)
            }

            setContentView(Resource.getLayoutId(context, "promotion_video_control_dialog").toInt())
        }

        /**
         * Builds a square of half-width dp, converted to pixels, around the real screen centre.
         * With density 2.0 and dp 30, the half-width is 60 px, so on a 1080x1920 screen the square
         * spans x 480..600 and y 900..1020.
         */
        private fun isTouchCenter(dp: Int, event: MotionEvent): Boolean {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(metrics)

            val circle = (metrics.density * dp).toInt()

            val centerPoint = Point(metrics.widthPixels / 2, metrics.heightPixels / 2)
            val checkRect = Rect().apply {
                set(
                    centerPoint.x - circle,
                    centerPoint.y - circle,
                    centerPoint.x + circle,
                    centerPoint.y + circle
                )
            }

            return checkRect.contains(event.x.toInt(), event.y.toInt())
        }

        /**
         * Cancels and drops both timers before closing, so a pending show or hide task cannot run
         * against a dismissed dialog; purge removes the cancelled tasks from each timer's queue.
         */
        override fun dismiss() {
            showCloseButtonTimer?.cancel()
            showCloseButtonTimer?.purge()
            showCloseButtonTimer = null
            hideCloseButtonTimer?.cancel()
            hideCloseButtonTimer?.purge()
            hideCloseButtonTimer = null
            super.dismiss()
        }

        /**
         * Nulling the hide timer here lets the next showCloseButton schedule a fresh hide.
         */
        fun hideCloseButton() {
            ivCloseButton?.visibility = View.GONE
            hideCloseButtonTimer?.cancel()
            hideCloseButtonTimer?.purge()
            hideCloseButtonTimer = null
        }

        /**
         * Only the finger-up event counts. The button is shown on touch only after the show delay
         * has expired, and a touch near the screen centre dismisses the dialog, which resumes
         * playback through the dismiss listener set in initControlDialog.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event!!.action == MotionEvent.ACTION_UP) {
                LoggerImpl.i(TAG, "Video Area Touched")

                // show the close button once its delay is over
                if (mDelayToShowCloseButton <= 0) {
                    showCloseButton()
                }

                // dismiss video control dialog
                if (isTouchCenter(30, event)) {
                    dismiss()
                }
            }
            // always return true, because it's dialog
            return true
        }

        /**
         * Each show schedules a one-shot timer that reveals the close button once the configured
         * delay, measured from the stored video start time, has passed.
         */
        override fun show() {
            super.show()

            // Show close button event check
            run {
                val timertask = object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread, so the view change is posted
                        // to the main looper.
                        Handler(mainLooper).post { // Show close button
                            showCloseButton()
                            // Marks the delay as spent so later touches in onTouchEvent show the
                            // button immediately.
                            mDelayToShowCloseButton = 0
                        }
                    }
                }

                // 비디오 시작 시간으로 부터 얼마나 시간이 흘렀는지 계산한다.
                val startAt = Property.INSTANCE.getValue(PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString()).toLong()
                // When no start time is stored, the default is the current time, so played is
                // about zero and the full delay is used.
                val played = System.currentTimeMillis() - startAt
                val timer = Timer()

                // 흘러간 시간을 계산해서 닫기 버튼을 얼마나 기다렸다가 보여 줄 것인지 지연 시간을 설정 한다.
                // 이미 delay 가 되었으므로 바로 close button을 보여 준다.
                timer.schedule(timertask,
                    if (0 >= mDelayToShowCloseButton) {
                        0
                    } else {
                        // Remaining wait is the delay minus the elapsed time, floored at zero:
                        // with a delay of 5000 ms and 2000 ms played it waits 3000 ms; with 7000
                        // ms played it fires at once.
                        if (mDelayToShowCloseButton >= played) {
                            mDelayToShowCloseButton - played
                        } else {
                            0
                        }
                    })
                showCloseButtonTimer = timer
            }
        }

        /**
         * Loads the close image and wires its click to onCancelVideo only once, then makes the
         * button visible on every call.
         */
        fun showCloseButton() {
            if (ivCloseButton == null) {
                val xBtnOriginImage = BitmapFactory.decodeResource(context.resources, Resource.getDrawableId(context, "hive_promotion_btn_native_x"))
                val xBtnScaledImage = Bitmap.createScaledBitmap(xBtnOriginImage, xBtnOriginImage.width, xBtnOriginImage.height, true)
                ivCloseButton = findViewById<ImageView>(Resource.getViewId(context, "iv_close_button")).apply {
                    setImageBitmap(xBtnScaledImage)
                    // Touch feedback uses a white overlay with alpha 117; the click cancels the
                    // video and ends the activity.
                    setTouchEffect(Color.argb(117, 255, 255, 255)) {
                        onCancelVideo()
                    }
                }
            }
            ivCloseButton?.visibility = View.VISIBLE

            // Hide close button event check
            if (null == hideCloseButtonTimer && mDelayToHideCloseButton >= 0) {
                // Scheduled only when no hide is pending and the hide delay is zero or more, so
                // repeated calls don't stack timers.
                val timertask = object : TimerTask() {
                    override fun run() {
                        Handler(mainLooper).post { // Hide close button
                            hideCloseButton()
                        }
                    }
                }
                val timer = Timer()
                timer.schedule(timertask, mDelayToHideCloseButton)
                hideCloseButtonTimer = timer
            }
        }
    }

    /**
     * Decides which playback path is used: failure switches to the VideoView path, and success
     * configures and starts the YouTube player.
     */
    private var mOnInitializeListener: YouTubePlayer.OnInitializedListener = object : YouTubePlayer.OnInitializedListener {
        override fun onInitializationFailure(provider: YouTubePlayer.Provider, youTubeInitializationResult: YouTubeInitializationResult) {
            playWithVideoView()
        }

        override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
            // register listeners
            youTubePlayer.apply {
                // Listeners are attached before loadVideo starts playback, so the first state
                // callbacks are not missed. The player is kept in mYTPlayer so prepareFinish can
                // release it and the dialog's dismiss listener can resume it.
                this.setOnFullscreenListener(mOnFullScreenListener)
                this.setFullscreen(true)
                this.setPlaybackEventListener(mPlaybackEventListener)
                this.setPlayerStateChangeListener(mPlayerStateChangeListener)
                this.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
                this.addFullscreenControlFlag(8)
            }

            // start play videos
            youTubePlayer.loadVideo(mYTVideoId)

            // save YouTube player
            mYTPlayer = youTubePlayer
        }
    }

    private var mOnFullScreenListener = object : YouTubePlayer.OnFullscreenListener {
        override fun onFullscreen(isFullscreen: Boolean) {
        }
    }

    /**
     * Mirrors player events into ytPlayerState; onStopped acts only on the ENDED state that
     * onVideoEnded sets.
     */
    private var mPlaybackEventListener = object : YouTubePlayer.PlaybackEventListener {
        override fun onBuffering(isBuffering: Boolean) {
            LoggerImpl.i(TAG, "PEL::onBuffering($isBuffering)")
            ytPlayerState = YTPlayerState.BUFFERING
        }

        override fun onPaused() {
            LoggerImpl.i(TAG, "PEL::onPaused()")
            // BACKGROUND_PLAYING is kept as is, and every other state becomes PAUSED.
            ytPlayerState = when (ytPlayerState) {
                YTPlayerState.BACKGROUND_PLAYING -> YTPlayerState.BACKGROUND_PLAYING
                YTPlayerState.PAUSED -> YTPlayerState.PAUSED
                else -> YTPlayerState.PAUSED
            }
            // A pause brings up the control dialog; it does nothing before the dialog exists,
            // since the dialog is created on the first onPlaying.
            mYTCtrlDialog?.show()
        }

        override fun onPlaying() {
            LoggerImpl.i(TAG, "PEL::onPlaying()")
            ytPlayerState = YTPlayerState.PLAYING

            // Creation is posted, so on the first play the dismiss below runs while mYTCtrlDialog
            // is still null.
            if (null == mYTCtrlDialog) {
                Handler(mainLooper).post {
                    initControlDialog()
                }
            }
            // Dismissing triggers the dismiss listener, which calls play on the player.
            mYTCtrlDialog?.dismiss()

        }

        override fun onSeekTo(newPositionMillis: Int) {
            LoggerImpl.i(TAG, "PEL::onSeekTo($newPositionMillis)")
            ytPlayerState = YTPlayerState.SEEK_TO
        }

        override fun onStopped() {
            LoggerImpl.i(TAG, "PEL::onStopped()")
            // A stop finishes the activity only after onVideoEnded; stops in any other state are
            // ignored.
            if (ytPlayerState == YTPlayerState.ENDED) {
                ytPlayerState = YTPlayerState.STOPED
                LoggerImpl.i(TAG, "::PEL::onStopped() : with Video Ended")
                onFinishVideo()
            }
        }
    }

    private var mPlayerStateChangeListener = object : YouTubePlayer.PlayerStateChangeListener {
        override fun onAdStarted() {
            LoggerImpl.i(TAG, "PSCL::onAdStarted()")
        }

        override fun onError(errorReason: YouTubePlayer.ErrorReason) {
            LoggerImpl.i(TAG, "PSCL::onError($errorReason)")

            // Releases the player before setting UNABLE_TO_PLAY with the lowercased error reason
            // as errorMessage.
            prepareFinish()

            val intent = Intent(mIntent)
            intent.putExtra("result", UNABLE_TO_PLAY)
            intent.putExtra("errorMessage", errorReason.toString().lowercase(Locale.getDefault()))
            mActivity.setResult(Activity.RESULT_OK, intent)

            mResult = UNABLE_TO_PLAY

            finish()
        }

        override fun onLoaded(videoId: String) {
            LoggerImpl.i(TAG, "PSCL::onLoaded($videoId)")
        }

        override fun onLoading() {
            LoggerImpl.i(TAG, "PSCL::onLoading()")
        }

        override fun onVideoEnded() {
            LoggerImpl.i(TAG, "PSCL::onVideoEnded()")
            // Recorded so that the following onStopped reports the video as finished.
            ytPlayerState = YTPlayerState.ENDED
        }

        override fun onVideoStarted() {
            LoggerImpl.i(TAG, "PSCL::onVideoStarted()")
            ytPlayerState = YTPlayerState.STARTED
        }
    }

    /**
     * 홍보 비디오의 Play 상태
     */
    enum class YTPlayerState {
        /**
         * STOPED is both the initial state and the state set once an ended video stops.
         */
        PLAYING,
        STARTED,
        PAUSED,
        STOPED,
        ENDED,
        BUFFERING,
        SEEK_TO,
        BACKGROUND_PLAYING,
        BACKGROUND_PAUSED,
    }

    /**
     * Fetches a YouTube video info response on a background thread, parses its query-string fields
     * into stream and thumbnail URIs, and delivers the result or error on the main thread.
     */
    class YouTubeExtractor(private val mVideoIdentifier: String) {
        val YOUTUBE_VIDEO_QUALITY_SMALL_240 = 36
        val YOUTUBE_VIDEO_QUALITY_MEDIUM_360 = 18
        val YOUTUBE_VIDEO_QUALITY_HD_720 = 22
        val YOUTUBE_VIDEO_QUALITY_HD_1080 = 37
        /**
         * Consumed from the front, one entry per startExtracting call; the last entry is blank, so
         * that request carries no el parameter.
         */
        private val mElFields = arrayListOf("embedded", "detailpage", "vevo", "")
        private var mCancelled = false
        /**
         * Search order for the stream; the first itag in this list that has a signed stream wins.
         */
        var preferredVideoQualities: List<Int> = Arrays.asList(YOUTUBE_VIDEO_QUALITY_MEDIUM_360,
            YOUTUBE_VIDEO_QUALITY_SMALL_240,
            YOUTUBE_VIDEO_QUALITY_HD_720,
            YOUTUBE_VIDEO_QUALITY_HD_1080)

        /**
         * Sets a flag checked while reading, before parsing and again before each callback, so no
         * listener call follows cancellation.
         */
        fun cancelExtracting() {
            mCancelled = true
        }

        @Throws(UnsupportedEncodingException::class)
        private fun getQueryMap(queryString: String, charsetName: String): HashMap<String, String> {
            val map = HashMap<String, String>()
            // Splits on & and then on =; only exact key=value pairs are kept. For "a=1&b=x%20y&c"
            // the map is a→"1", b→"x y", and c is dropped; "k=" and "k=1=2" are also dropped.
            for (param in queryString.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                val pair = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (pair.size == 2) {
                    map[pair[0]] = URLDecoder.decode(pair[1], charsetName).replace('+', ' ')
                }
            }
            return map
        }

        /**
         * Throws YouTubeExtractorException with status, reason and error code when the stream map
         * is absent; a missing adaptive_fmts field fails on the non-null assertion, and
         * startExtracting reports either case through onFailure.
         */
        @Throws(YouTubeExtractorException::class, UnsupportedEncodingException::class)
        private fun getYouTubeResult(html: String): YouTubeExtractorResult {
            var uriVideo: Uri? = null
            var uriThumb0: Uri? = null
            var uriThumb1: Uri? = null
            var uriThumb2: Uri? = null
            var uriThumb3: Uri? = null
            val videoQueryMap = getQueryMap(html, "UTF-8")
            val streamMap = videoQueryMap["url_encoded_fmt_stream_map"]
                ?: throw YouTubeExtractorException("Status: " + videoQueryMap["status"] +
                        "\nReason: " + videoQueryMap["reason"] +
                        "\nError code: " + videoQueryMap["errorcode"])
            val streamQueries = ArrayList(listOf(*streamMap.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))

            // Add adaptive streams
            streamQueries.addAll(listOf(*videoQueryMap["adaptive_fmts"]!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            // Keyed by itag, so a later stream with the same itag replaces an earlier one.
            val streamLinks = SparseArray<String>()
            for (streamQuery in streamQueries) {
                val stream = getQueryMap(streamQuery, "UTF-8")

                // Skip streams without a type
                if (true != stream.containsKey("type")) {
                    continue
                }
                // Only the part before the first semicolon is kept, so "video/mp4; codecs=x"
                // becomes "video/mp4", which must be a MIME type known to MimeTypeMap.
                val streamType = stream["type"]!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                var streamUrl: String?
                streamUrl = stream["url"]

                // Append the signature when the stream provides one
                if (null != streamUrl && MimeTypeMap.getSingleton().hasMimeType(streamType)) {
                    val signature = stream["sig"]
                    if (null != signature) {
                        streamUrl += "&signature=$signature"
                    }
                    // The URL is re-parsed to require a signature parameter, whether it was
                    // already present or was appended from sig; streams without one, or without an
                    // itag, are skipped.
                    val videoQueryMap2 = getQueryMap(streamUrl, "UTF-8")
                    if (videoQueryMap2.containsKey("signature")) {
                        val itag = stream["itag"] ?: continue
                        streamLinks.put(itag.toInt(), streamUrl)
                    }
                }
            }
            // With the default order and links only for itags 22 and 36, itag 36 is chosen; with
            // no match, videoUri stays null.
            for (quality in preferredVideoQualities) {
                val streamLink = streamLinks[quality]
                if (null != streamLink) {
                    uriVideo = Uri.parse(streamLink)
                    break
                }
            }
            // Maps iurlmq, iurlhq, iurl and iurlsd to the medium, high, default and standard
            // thumbnails; each is null when its key is absent.
            uriThumb0 = if (videoQueryMap.containsKey("iurlmq")) Uri.parse(videoQueryMap["iurlmq"]) else null
            uriThumb1 = if (videoQueryMap.containsKey("iurlhq")) Uri.parse(videoQueryMap["iurlhq"]) else null
            uriThumb2 = if (videoQueryMap.containsKey("iurl")) Uri.parse(videoQueryMap["iurl"]) else null
            uriThumb3 = if (videoQueryMap.containsKey("iurlsd")) Uri.parse(videoQueryMap["iurlsd"]) else null
            return YouTubeExtractorResult(uriVideo, uriThumb0, uriThumb1, uriThumb2, uriThumb3)
        }

        /**
         * Builds the info URL from the video id, the next el value and the device language, then
         * runs the request on a fresh HandlerThread and posts results to the main looper.
         */
        fun startExtracting(listener: YouTubeExtractorListener?) {
            val el = mElFields[0]
            mElFields.removeAt(0)
            val encodedVideoIdentifier = mVideoIdentifier
            val elq = if (el.isNotBlank()) "&el=$el" else el
            val language = Locale.getDefault().language
            val link = String.format("https://www.youtube.com/get_video_info?video_id=%s%s&ps=default&eurl=&gl=US&hl=%s",
                *arrayOf<Any>(encodedVideoIdentifier,
                    elq,
                    language))

            // A new thread per call; it is quit in the finally block, so it ends after this one
            // request.
            val workThread = HandlerThread("YouTubeExtractorThread", Process.THREAD_PRIORITY_BACKGROUND)
            workThread.start()
            val work = Handler(workThread.looper)
            val response = Handler(Looper.getMainLooper())
            work.post {
                var connection: HttpsURLConnection? = null
                try {
                    val urlObj = URL(link)
                    connection = urlObj.openConnection() as HttpsURLConnection
                    connection.setRequestProperty("Accept-Language", language)
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val html = StringBuilder()
                    while (true) {
                        val line = reader.readLine()
                        // Reading stops at end of stream, at the first blank line, or on
                        // cancellation.
                        if (line.isNullOrBlank() || mCancelled) {
                            break
                        }
                        html.append(line)
                    }
                    reader.close()
                    if (!mCancelled) {
                        val result = getYouTubeResult(html.toString())
                        response.post {
                            if (!mCancelled) {
                                listener?.onSuccess(result)
                            }
                        }
                    }
                } catch (e1: Exception) {
                    // Any exception, including parse and number-format errors, is wrapped in an
                    // Error and delivered on the main thread unless cancelled.
                    response.post { if (!mCancelled) listener?.onFailure(Error(e1)) }
                } finally {
                    connection?.disconnect()
                    workThread.quit()
                }
            }
        }

        inner class YouTubeExtractorException(detailMessage: String) : Exception(detailMessage)
        class YouTubeExtractorResult(val videoUri: Uri?, val mediumThumbUri: Uri?, val highThumbUri: Uri?, val defaultThumbUri: Uri?, val standardThumbUri: Uri?)


        interface YouTubeExtractorListener {
            fun onSuccess(result: YouTubeExtractorResult)
            fun onFailure(error: Error)
        }
    }

    /**
     * Dismissing the dialog, whether by a centre touch or by the onPlaying callback, calls play on
     * the YouTube player when one is held.
     */
    private fun initControlDialog() {
        mYTCtrlDialog = YouTubeControlDialog(mActivity).apply {
            this.setOnDismissListener {
                mYTPlayer?.play()
            }
        }
    }

    /**
     * Back is consumed and only logged, so the activity ends only through the close button, video
     * end or an error.
     */
    override fun onBackPressed() {
        LoggerImpl.i(TAG, "onBackPressed()")
    }

    /**
     * 광고 재생 취소
     */
    fun onCancelVideo() {
        // Posted to the main looper, so the timer-driven close button or any other thread can call
        // it; it releases playback, returns VIDEO_PLAY_CANCELED and finishes.
        Handler(mainLooper).post(object : Runnable {
            override fun run() {
                prepareFinish()
                Intent(mIntent).apply {
                    putExtra("result", VIDEO_PLAY_CANCELED)
                    mActivity.setResult(Activity.RESULT_OK, this)
                }
                mResult = VIDEO_PLAY_CANCELED
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * 광고 시청 완료
     */
    fun onFinishVideo() {
        // Posted to the main looper like onCancelVideo; it releases playback, reports
        // VIDEO_PLAY_FINISHED and finishes.
        Handler(mainLooper).post(object : Runnable {
            override fun run() {
                prepareFinish()
                val intent = Intent(mIntent).apply {
                    putExtra("result", VIDEO_PLAY_FINISHED)
                }
                mActivity.setResult(Activity.RESULT_OK, intent)
                mResult = VIDEO_PLAY_FINISHED
                finish()
            }
        })
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Fallback path: swaps in the VideoView layout, wires completion, error and prepared
     * listeners, then starts extraction; playback begins only when onSuccess supplies a URI.
     */
    private fun playWithVideoView() {
        setContentView(Resource.getLayoutId(this, "promotion_video_sub"))
        mVideoView = findViewById(Resource.getViewId(this, "vv_youtube"))
        mVideoView?.apply {
            setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    LoggerImpl.i(TAG, "::OCL::onCompletion(MediaPlayer)")
                    onFinishVideo()
                }
            })
            setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                    LoggerImpl.i(TAG, "::OCL::onError(MediaPlayer, what($what), extra($extra))")

                    prepareFinish()

                    Intent(mIntent).apply {
                        putExtra("result", UNABLE_TO_PLAY)
                        putExtra("errorMessage", "mediaplayer_error")
                        mActivity.setResult(Activity.RESULT_OK, this)
                    }

                    mResult = UNABLE_TO_PLAY

                    finish()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and report a finish.
                    return true
                }
            })
            setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                // The control dialog is created once the media is prepared, but this path never
                // shows it.
                override fun onPrepared(mp: MediaPlayer) {
                    if (null == mYTCtrlDialog) {
                        Handler(mainLooper).post {
                            initControlDialog()
                        }
                    }
                }
            })
        }

        val youTubeExtractor = YouTubeExtractor(mYTVideoId)
        youTubeExtractor.startExtracting(object : YouTubeExtractor.YouTubeExtractorListener {
            override fun onFailure(error: Error) {
                prepareFinish()

                Intent(mIntent).apply {
                    putExtra("result", UNABLE_TO_PLAY)
                    putExtra("errorMessage", error.message)
                    mActivity.setResult(Activity.RESULT_OK, this)
                }

                mResult = UNABLE_TO_PLAY

                finish()
            }
            override fun onSuccess(result: YouTubeExtractor.YouTubeExtractorResult) {
                mVideoView?.apply {
                    // videoUri can be null when no preferred stream was found.
                    setVideoURI(result.videoUri)
                    start()
                }
            }
        })
    }

    /**
     * Starts as UNDEFINED_RESULT and is set to the same code placed in the result intent on each
     * terminal path.
     */
    private var mResult = UNDEFINED_RESULT
    /**
     * Releases whichever player is active and clears the reference, so repeated calls are harmless
     * and the dismiss listener finds no player to resume.
     */
    private fun prepareFinish() {
        mYTPlayer?.let {
            it.release()
            mYTPlayer = null
        }
        mVideoView?.let {
            it.stopPlayback()
            mVideoView = null
        }
    }

    companion object {
        /**
         * Result codes sent back under the "result" extra; UNABLE_TO_PLAY also carries an
         * "errorMessage" extra.
         */
        val VIDEO_PLAY_FINISHED = 0
        private const val TAG = "PromotionVideoActivity"
        val UNDEFINED_RESULT = -1
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2
    }
}
