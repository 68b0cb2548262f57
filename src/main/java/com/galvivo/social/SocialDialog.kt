package com.galvivo.social

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.endpoint.EndpointResolver.ChatCsHosts
import app.endpoint.EndpointResolver.RootHosts as CustomerHosts
import app.endpoint.EndpointResolver.HomeHosts as HubHosts
import app.hive.RequestKey

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.SocialGoogle
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.PushImpl
import com.galvivo.ui.HiveWebView
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.userengagement.UserEngagementEvent

import app.util.HostUrls
import common.util.putKey
import lib.util.startActivitySafely

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All three secondary constructors delegate here. Only those secondary constructors assign url,
 * which the OnShowListener reads when the dialog first appears. With shouldShow true the window
 * becomes visible as soon as it is shown. With shouldShow false it stays hidden until a page
 * finishes, and a main-frame load error dismisses it.
 */
internal class SocialDialog(
		val activity: Activity,
		private val shouldShow: Boolean,
		private val closeHandler: SocialHive.ShowHiveDialogDataListener?)
	: Dialog(activity, android.R.style.Theme_Black_NoTitleBar) {

	/**
	 * MYINQUIRY loads CustomerHosts.rootPath, and loadUrlCI adds the INQUIRIES anchor to the POST
	 * body. Every other type leaves url as an empty string.
	 */
	constructor(activity: Activity, type: SocialHive.HiveDialogType, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(activity, shouldShow, closeHandler) {
		this.type = type
		url = when (type) {
			SocialHive.HiveDialogType.MYINQUIRY -> CustomerHosts.rootPath
			else -> ""
		}
	}

	/**
	 * Delegates to the url constructor first, so url is already set when it is compared.
	 * additionalInfo is kept only for CustomerHosts.rootPath; for any other url chatbotJsonString
	 * stays null and no chatbot entry is posted.
	 */
	constructor(activity: Activity, url: String, additionalInfo: String, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(activity, url, shouldShow, closeHandler) {
		if (url == CustomerHosts.rootPath) {
			chatbotJsonString = additionalInfo
		}
	}

	constructor(activity: Activity, url: String, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(activity, shouldShow, closeHandler) {
		this.url = url
	}

	// For Javascript Native API
	private var closeParam: JSONObject? = null
	/**
	 * Read by loadUrlCI. An empty string is posted as it is. Any other value is parsed with
	 * JSONObject, so it must be JSON object text.
	 */
	private var chatbotJsonString: String? = null

	// Show Full Screen
	private lateinit var webView: HiveWebView

	// Top Layout
	private  lateinit var topLayout: RelativeLayout
	private  lateinit var hiveLogo: ImageView
	private  lateinit var closeButton: ImageView
	private  lateinit var closeButtonText: TextView
	private lateinit var spinner: ProgressBar

	// Backcolor Change Animation
	private lateinit var closeButtonTextAnimation: ColorAnimation
	/**
	 * onCloseButtonTouch always starts or reverses this animation together with
	 * closeButtonTextAnimation, so the arrow and its label change colour in step.
	 */
	private lateinit var closeButtonAnimation: ColorAnimation

	/**
	 * The sensor default is overwritten in onCreate with the activity's requested orientation.
	 * onPageStarted restores that value when leaving a chat CS page.
	 */
	private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
	private var type: SocialHive.HiveDialogType? = null
	/**
	 * Read by the OnShowListener registered in init, after a secondary constructor has assigned
	 * it.
	 */
	private lateinit var url: String
	/**
	 * Set at the start of dismiss(). A page that finishes loading while the close callback is
	 * still queued then cannot make the window visible again.
	 */
	private var isDismissing = false

	init {
		// The first load happens only once the window is on screen, and it goes through the POST
		// path loadUrlCI rather than a plain GET.
		setOnShowListener { loadUrlCI(url) }
	}

	/**
	 * Added to the dialog's content in onCreate purely to receive configuration changes such as
	 * rotation or a multi-window resize, and to rescale the top bar for the new display size.
	 */
	inner class DummyView(context: Context) : View(context) {
		override fun onConfigurationChanged(newConfig: Configuration) {
			super.onConfigurationChanged(newConfig)
			LoggerImpl.i("DummyView onConfigurationChanged")

			updateNativeTopBar()
		}
	}

	/**
	 * Treats the close label and the arrow as one target. The rectangle runs from the label's
	 * left/top to the arrow's right/bottom. Event coordinates are local to the label, so they are
	 * offset by the rectangle's origin before the hit test. For example, with the label at left
	 * 500 and the arrow's right edge at 600, a touch at x=50 is tested at 550 and counts as
	 * inside. Returns true for the four handled actions so the views keep receiving the gesture.
	 */
	private fun onCloseButtonTouch(event: MotionEvent, msec: Long): Boolean {
		// Check Touch area
		val buttonRect = Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)
		when (event.action) {
			MotionEvent.ACTION_CANCEL -> {
				closeButtonTextAnimation.startReverseAnimation()
				closeButtonAnimation.startReverseAnimation()
				return true
			}
			MotionEvent.ACTION_DOWN -> {
				// Start Animation
				closeButtonTextAnimation.startChangeAnimation()
				closeButtonAnimation.startChangeAnimation()
				return true
			}
			MotionEvent.ACTION_MOVE -> {
				// Still in Touch Area
				if (buttonRect.contains(buttonRect.left + event.x.toInt(), buttonRect.top + event.y.toInt())) {
					closeButtonTextAnimation.startChangeAnimation()
					closeButtonAnimation.startChangeAnimation()
				} else {
					// Start Reverse Animation
					closeButtonTextAnimation.startReverseAnimation()
					closeButtonAnimation.startReverseAnimation()
				}
				return true
			}
			MotionEvent.ACTION_UP -> {
				// Start Reverse Animation
				closeButtonTextAnimation.startReverseAnimation()
				closeButtonAnimation.startReverseAnimation()
				// Check still in touch area
				if (buttonRect.contains(buttonRect.left + event.x.toInt(), buttonRect.top + event.y.toInt())) {
					// The delay passed from onCreate equals the 150 ms animation duration, so the
					// fade-back runs before dismiss() starts.
					Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, msec)
				}
				return true
			}
		}
		// Any other action is left unhandled.
		return false
	}

	@SuppressLint("NewApi", "InlinedApi", "ClickableViewAccessibility")
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The layout and every view are looked up by resource name, so the layout must define all
		// of these ids. Otherwise findViewById returns null into a lateinit field.
		setContentView(Resource.getLayoutId(context, "social_dialog"))
		topLayout = findViewById(Resource.getViewId(context, "social_DialogTopBar"))
		spinner = findViewById(Resource.getViewId(context, "social_HiveSpinner"))
		webView = findViewById(Resource.getViewId(context, "social_HiveWebview"))
		hiveLogo = findViewById(Resource.getViewId(context, "social_HiveHome"))
		closeButton = findViewById(Resource.getViewId(context, "social_BackToGameArrow"))
		closeButtonText = findViewById(Resource.getViewId(context, "social_BackToGame"))

		// Must run after the views above are assigned, because it writes their layout params.
		updateNativeTopBar()

		// Attaching DummyView is what lets updateNativeTopBar run again on later configuration
		// changes.
		addContentView(DummyView(context), RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

		//show hive home url by hive logo
		val isInitialize = AuthImpl.isInitialize
		// The logo becomes a button only when AuthImpl is initialized, the account has a uid and
		// shouldLoadUrlWithHiveLogo agrees. Otherwise it gets no touch handler. A tap reloads the
		// WebView with the profile page through the same POST path as the first load.
		if (isInitialize) {
			if (Auth.account.uid != null && AuthImpl.shouldLoadUrlWithHiveLogo()) {
				hiveLogo.setTouchEffect {
					val endpoint = HubHosts.profilePath
					LoggerImpl.i("SOCIAL_URL_TEST", endpoint)
					loadUrlCI(endpoint)
				}
			}
		}

		// Captured before any page can force portrait, so it holds the game's own setting.
		originOrientation = activity.requestedOrientation

		// Setting Color Change Animation Properties
		val endColorTextButton = Color.argb(117, 255, 255, 255)
		val endColorButton = Color.argb(117, 0, 0, 0)
		closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, endColorTextButton, 150)
		closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, endColorButton, 150)

		// Close Button Touch Event
		closeButtonText.setOnTouchListener { _, event ->
			onCloseButtonTouch(event, 150)
		}
		closeButton.setOnTouchListener { _, event ->
			event.setLocation(event.x + (closeButton.left - closeButtonText.left), event.y)
			onCloseButtonTouch(event, 150)
		}

		// Set WebView WebViewClient and WebChromeClient
		webView.webViewClient = SocialWebViewClient()
		// Page console output goes to the SDK log. Returning true marks each message as handled.
		webView.webChromeClient = object : WebChromeClient() {
			override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
				super.onConsoleMessage(msg)
				LoggerImpl.i("SocialDialog consoleMessage message=${msg.message()} line=${msg.lineNumber()}")
				return true
			}
		}

		webView.setVerticalScrollbarOverlay(true)

		// Setup WebView settings
		val settings = webView.settings
		// JavaScript is needed both by the pages and by the javascript: replies the handlers load.
		settings.javaScriptEnabled = true
		settings.javaScriptCanOpenWindowsAutomatically = true
		settings.domStorageEnabled = true
		settings.defaultTextEncodingName = "UTF-8"
		settings.saveFormData = false
		settings.setAppCacheEnabled(true)
		// LOAD_NO_CACHE makes every load go to the network, so each open of the dialog fetches
		// fresh content.
		settings.cacheMode = WebSettings.LOAD_NO_CACHE

		// For Animation
		val window = window
		// The decor view is hidden here. showWebView later sets it to VISIBLE, which plays the
		// Animation_Dialog transition at that moment rather than when the window is first added.
		if (window != null) {
			window.attributes.windowAnimations = android.R.style.Animation_Dialog
			// Hide for Showing Animation
			window.decorView.visibility = View.GONE

			// Resizes the dialog when the soft keyboard opens, so page inputs stay reachable.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
		}
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Go back in the page history first, close the dialog when there is none
			if (webView.canGoBackOrForward(-1)) {
				webView.goBackOrForward(-1)
				return true
			}
			dismiss()
			return true
		}
		// Every key other than back gets the default Dialog handling.
		return super.onKeyDown(keyCode, event)
	}

	override fun dismiss() {
		isDismissing = true

		webView.stopLoading()

		// Run Callback
		LoggerImpl.i("runCloseCallback")
		val handler = Handler(Looper.getMainLooper())
		handler.post {
			if (closeHandler != null) {
				if (closeParam != null) {
					closeHandler!!.onShowHiveDialogWithData(if (closeParam!!.optInt("error_code", -1) == 0) {
						ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "")
					} else {
						ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.SocialResponseFailDismissDialog, "")
					} , closeParam)
				} else {
					closeHandler!!.onShowHiveDialogWithData(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelDismissDialog, "User Cancel"), null)
				}
			}

			// Runs in the same posted runnable after the callback, so the listener is told before
			// the window goes away.
			internalDismiss()
		}
	}

	/**
	 * Calls Dialog.dismiss directly. Calling the overridden dismiss() would queue the callback
	 * again.
	 */
	private fun internalDismiss() {
		super.dismiss()
	}

	/**
	 * Posting to the main looper lets callers invoke show() from any thread. The real work happens
	 * in internalShow.
	 */
	override fun show() {
		val handler = Handler(Looper.getMainLooper())
		handler.post { internalShow() }
	}

	private fun internalShow() {
		// On first show this runs onCreate and then fires the OnShowListener, which starts the
		// load.
		super.show()

		// With shouldShow false, visibility waits for onPageFinished instead.
		if (shouldShow) {
			showWebView()
		}
	}

	@SuppressLint("NewApi", "InlinedApi")
	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		LoggerImpl.i("onWindowFocusChanged $hasFocus")
	}

	private fun showToast(message: String?) {
		// Null or blank messages are dropped. runOnUiThread lets SDK callbacks on other threads
		// still show the toast.
		if (message != null && !message.isBlank()) {
			activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
		}
	}

	/**
	 * Drives the spinner during loads, forces portrait on chat CS pages, and through schemeEvent
	 * turns navigations into native actions.
	 */
	inner class SocialWebViewClient : HiveWebViewClient() {
		/**
		 * Keeps only the scheme, authority and path. The query and fragment cannot then cause a
		 * false match on the chat path.
		 */
		private fun getUrlWithoutParameters(url: String): String {
			val uri = Uri.parse(url)
			val builder = Uri.Builder()
			builder.scheme(uri.scheme)
					.authority(uri.authority)
					.path(uri.path)
			return builder.build().toString()
		}

		override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
			LoggerImpl.i("SocialWebviewClient onPageStarted url=$url")
			spinner.visibility = View.VISIBLE

			val cleanedUrl = getUrlWithoutParameters(url)
			// A chat CS page locks the activity to portrait. Leaving it restores the saved
			// orientation only when the activity is still in portrait. An orientation the game
			// changed meanwhile to something else is left alone.
			if (cleanedUrl.contains(ChatCsHosts.chatCsPath)) {
				activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			} else if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				activity.requestedOrientation = originOrientation
			}
		}

		override fun onPageFinished(view: WebView, url: String) {
			LoggerImpl.i("SocialWebviewClient onPageFinished url=$url")
			// Every finished page hides the spinner, including javascript: reply loads routed
			// through loadUrl.
			spinner.visibility = View.GONE

			// force Show WebView....
			if (!shouldShow) {
				// A hidden dialog becomes visible after its first finished page. Later calls find
				// it already visible, and after dismiss starts they do nothing.
				showWebView()
			}
		}

		@Suppress("DEPRECATION")
		override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String) {
			super.onReceivedError(view, errorCode, description, failingUrl)

			LoggerImpl.i("SocialWebviewClient onReceivedError error($errorCode):$description")

			showToast("Error : $description")

			if (!shouldShow) {
				dismiss()
			}
		}

		@SuppressLint("NewApi")
		override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
			// Only main-frame failures reach the toast-and-dismiss path. Errors on images, scripts
			// and other subresources are ignored.
			if (request.isForMainFrame) {
				onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
			}
		}

		/**
		 * The return value tells the caller whether the navigation was consumed. Any exception
		 * thrown during dispatch yields false.
		 */
		override fun schemeEvent(view: WebView, schemeObj: Scheme): Boolean {
			return try {
				LoggerImpl.i("SocialWebViewClient shouldOverrideUrlLoading url=" + schemeObj.url)
				val schemeUri = Uri.parse(schemeObj.url)
				val scheme = schemeUri.scheme
				// Uri.getQuery returns the decoded query, so the split below works on decoded
				// text.
				val query = schemeUri.query

				LoggerImpl.i("HIVE_URI", "Scheme=$scheme")
				LoggerImpl.i("HIVE_URI", "Query=$query")

				// The query is split on '&', and each piece is split on its first '=' only. Pieces
				// without '=' are dropped, and a repeated key keeps its last value. For example,
				// uid=12&redirect_uri=a=b&flag gives {"uid":"12","redirect_uri":"a=b"}, with flag
				// discarded. Every value is stored as a string.
				val tempParam = JSONObject()
				if (query != null && !query.isBlank()) {
					for (i in query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
						val param = i.split("=".toRegex(), limit = 2).toTypedArray()
						if (param.size == 2) {
							tempParam.put(param[0], param[1])
						}
					}
				}

				when (scheme) {
					"http", "https" -> {
						val host = schemeUri.host
						val path = schemeUri.path ?: ""
						LoggerImpl.i("HIVE_URI", "host=$host")
						LoggerImpl.i("HIVE_URI", "Path=$path")

						handleLinkDownload(schemeObj.url, path, tempParam)
					}
					"c2shub" -> {
						val host = schemeUri.host
						val path = schemeUri.path ?: ""
						LoggerImpl.i("HIVE_URI", "host=$host")
						LoggerImpl.i("HIVE_URI", "Path=$path")

						if (host != null) {
							when (host) {
								//QuestionScheme=c2shub://login
								"login" -> {
									handleLoginScheme(tempParam)
								}
								//QuestionScheme=c2shub://close
								"close" -> {
									handleCloseScheme(tempParam)
								}
								//QuestionScheme=c2shub://guest/bind
								//QuestionScheme=c2shub://guest/candidate_uid
								"guest" -> {
									// A guest host with any path other than these two is ignored.
									if (path == "/candidate_uid") {
										handleGuestAcquireUidScheme(tempParam)
									} else if (path == "/bind") {
										handleGuestBindScheme(tempParam)
									}
								}
								//QuestionScheme=c2shub://logout
								"logout" -> {
									handleLogoutScheme(tempParam)
								}
								//QuestionScheme=c2shub://callappsettings
								"callappsettings" -> {
									handleCallAppSetting()
								}
								//QuestionScheme=c2shub://getpicture
								"getpicture" -> {
									handleGetPictureScheme(tempParam)
								}
								//QuestionScheme=c2shub://sendsms
								"sendsms" -> {
									handleSendSMSScheme(tempParam)
								}
								//QuestionScheme=c2shub://launchapp
								"launchapp" -> {
									handleLaunchAppScheme(tempParam)
								}
								//QuestionScheme=c2shub://social
								"social" -> {
									when (path) {
										//QuestionScheme=c2shub://social/is_authorized
										"/is_authorized" -> {
											handleSocialIsAuthorizedScheme(tempParam)
										}
										//QuestionScheme=c2shub://social/request_user_profile
										"/request_user_profile" -> {
											handleSocialRequestUserProfileScheme(tempParam)
										}
										//QuestionScheme=c2shub://social/request_user_token
										"/request_user_token" -> {
											handleSocialRequestUserTokenScheme(tempParam)
										}
										//QuestionScheme=c2shub://social/request_friends
										"/request_friends" -> {
											handleSocialRequestFriendsScheme(tempParam)
										}
										//QuestionScheme=c2shub://social/logout
										"/logout" -> {
											handleSocialLogoutScheme(tempParam)
										}
									}
								}
								//QuestionScheme=c2shub://openbrowser
								"openbrowser" -> {
									handleOpenBrowserScheme(tempParam)
								}
							}
						}

						true
					}
					"about" -> {
						false
					}
					else -> {
						try {
							val send = Intent(Intent.ACTION_VIEW)
							send.data = schemeUri
							activity.startActivity(send)
						} catch (e: ActivityNotFoundException) {
							e.printStackTrace()
							showToast("Application does not exist.")
						}

						true
					}
				}
			} catch (e: Exception) {
				false
			}
		}
	}

	/**
	 * Does not set closeParam, so the close result comes from whatever an earlier handler stored,
	 * or CANCELED if none did.
	 */
	private fun handleCloseScheme(params: JSONObject) {
		LoggerImpl.i("handleCloseScheme params=$params")

		dismiss()
	}

	/**
	 * Scales a top-bar design size to the current display. The display size is measured in dp,
	 * using the window's size in multi-window mode and the real display size otherwise. A square
	 * display counts as portrait. The width picks a divisor bucket, checked from the widest down.
	 * Sizes that are not text are floored and converted from dp to pixels. Text sizes are only
	 * rounded and are used as sp by setTextSize. For example, in portrait at 360 dp wide with
	 * density 3, a size of 68 becomes 68/1.7777778 = 38.25, floored to 38 dp, which is 114 px. A
	 * text size of 28 becomes 15.75, rounded to 16.
	 */
	private fun setTopBarSize(size: Int, isText: Boolean): Int {
		val metrics = activity.resources.displayMetrics
		val displaySize =
				if (activity.isInMultiWindowMode) {
					Android.getDisplaySize(activity)
				} else {
					Android.getRealDisplaySize(activity)
				}
		val computedWidth = displaySize.x.toFloat() / metrics.density
		val computedHeight = displaySize.y.toFloat() / metrics.density
		val isPortrait = computedWidth <= computedHeight
		val resultSize =
				if (isPortrait) {
					// Portrait
					if (computedWidth >= 640f) {
						size.toFloat() / 1.0f
					} else if (computedWidth >= 600f) {
						size.toFloat() / 1.0666667f
					} else if (computedWidth >= 480f) {
						size.toFloat() / 1.3333334f
					} else if (computedWidth >= 414f) {
						size.toFloat() / 1.5458937f
					} else if (computedWidth >= 360f) {
						size.toFloat() / 1.7777778f
					} else {
						size.toFloat() / 2.0f
					}
				} else { // Landscape
					// Landscape example: at 800 dp wide, a size of 68 falls in the 768 bucket,
					// giving 68/1.25 = 54.4, floored to 54 dp. The 480 bucket and the fallback use
					// the same divisor.
					when {
						computedWidth >= 1024f -> {
							size.toFloat() / 1.0f
						}
						computedWidth >= 768f -> {
							size.toFloat() / 1.25f
						}
						computedWidth >= 736f -> {
							size.toFloat() / 1.3043479f
						}
						computedWidth >= 640f -> {
							size.toFloat() / 1.5f
						}
						computedWidth >= 568f -> {
							size.toFloat() / 1.6901408f
						}
						computedWidth >= 480f -> {
							size.toFloat() / 2.0f
						}
						else -> {
							size.toFloat() / 2.0f
						}
					}
				}

		return if (!isText) {
			Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.floor(resultSize.toDouble()).toInt().toFloat(), metrics))
		} else {
			Math.round(resultSize)
		}
	}

	private fun updateNativeTopBar() {
		// update sizes
		topLayout.layoutParams.height = setTopBarSize(68, false)
		(hiveLogo.layoutParams as RelativeLayout.LayoutParams).apply {
			width = setTopBarSize(134, false)
			height = setTopBarSize(44, false)
			leftMargin = setTopBarSize(16, false)
		}
		(closeButton.layoutParams as RelativeLayout.LayoutParams).apply {
			width = setTopBarSize(16, false)
			height = setTopBarSize(26, false)
			rightMargin = setTopBarSize(20, false)
		}
		(closeButtonText.layoutParams as RelativeLayout.LayoutParams).apply {
			rightMargin = setTopBarSize(10, false)
		}
		closeButtonText.setTextSize(setTopBarSize(28, true).toFloat())

		// The layoutParams objects are changed in place, so the new sizes take effect on the next
		// layout pass.
		topLayout.invalidate()
	}

	private fun handleOpenBrowserScheme(params: JSONObject) {
		// The log call's result is discarded. The url parameter is what gets opened.
		val browserUrl = LoggerImpl.i("handleOpenBrowserScheme params=$params").let {
			params.optString("url", null)
		}

		// Hands the URL to an external app. If nothing handles it, a toast is shown and the dialog
		// stays open.
		try {
			val send = Intent(Intent.ACTION_VIEW)
			send.data = Uri.parse(browserUrl)
			activity.startActivity(send)
		} catch (e: ActivityNotFoundException) {
			showToast("Browser does not exist.")
		}
	}

	private fun handleSendSMSScheme(params: JSONObject) {
		val body = LoggerImpl.i("handleSendSMSScheme params=$params").let {
			// optString falls back to an empty string, so a missing body opens a blank message.
			params.optString("body")
		}

		try {
			val sendIntent = Intent(Intent.ACTION_SENDTO)
			// The sms: URI has no recipient, so the user picks one in the messaging app.
			sendIntent.data = Uri.parse("sms:")
			sendIntent.putExtra("sms_body", body)
			activity.startActivity(sendIntent)
		} catch (e: ActivityNotFoundException) {
			showToast("Application does not exist.")
		}
	}

	/**
	 * An app counts as installed only if it has a launch intent and that intent resolves to at
	 * least one activity.
	 */
	private fun checkApplicationInstalled(packageName: String): Boolean {
		var install = true
		val pm = activity.packageManager

		val intent = pm.getLaunchIntentForPackage(packageName)
		if (intent == null) {
			install = false
		} else {
			val list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
			if (list.size <= 0) {
				install = false
			}
		}
		return install
	}

	private fun checkServerToast(params: JSONObject) {
		// The servertoast value is shown when present and not blank. Otherwise showToast ignores
		// it.
		showToast(params.optString("servertoast", null))
	}

	private fun handleLaunchAppScheme(params: JSONObject) {
		LoggerImpl.i("handleLaunchAppScheme params=$params")
		val appWebId = params.optString("appid", null)
		if (appWebId != null) {
			try {
				val send = Intent(Intent.ACTION_VIEW)
				send.data = Uri.parse("$appWebId://")
				activity.startActivity(send)
			} catch (e: ActivityNotFoundException) {
				val downloadURL = params.optString("downloadurl", null)
				if (downloadURL != null) {
					try {
						val send = Intent(Intent.ACTION_VIEW)
						send.data = Uri.parse(downloadURL)
						activity.startActivity(send)
					} catch (e1: ActivityNotFoundException) {
						showToast("Application does not exist.")
					}
				}
			}
		}
	}

	private fun handleLinkDownload(url: String, path: String, params: JSONObject): Boolean {
		checkApplicationInstalled("")

		// Everything after the marker is treated as the real target. The marker is 18 characters
		// long, hence the offset. For example, a URL ending in link/download?url=X gives realURL
		// "X".
		val common1 = url.indexOf("link/download?url=")
		if (common1 != -1) {
			val realURL = url.substring(common1 + 18)

			val common2 = realURL.contains("m.publisher.example/r?c=")
			val common3 = realURL.contains("m.platform.example/link/s")
			val common4 = realURL.contains("m.publisher.example/b?")
			// Targets matching any of the three listed patterns are not opened here and fall
			// through to the store/apk check below.
			if (!common2 && !common3 && !common4) {
				LoggerImpl.i("handleLinkDownload shouldOverrideUrlLoading downloadURL=$realURL")

				try {
					val send = Intent(Intent.ACTION_VIEW)
					send.data = Uri.parse(realURL)
					activity.startActivity(send)
					return true
				} catch (e: ActivityNotFoundException) {
					showToast("URL does not exist.")
				}
			}
		}

		// Outside the download marker, only a URL containing the Play store apps path or ".apk"
		// somewhere is handed to another app. Everything else returns false.
		val common5 = url.indexOf("play.google.com/store/apps")
		val common6 = url.indexOf(".apk")//when it end with apk file
		if (common5 == -1 && common6 == -1) {
			return false
		}

		return try {
			val send = Intent(Intent.ACTION_VIEW)
			send.data = Uri.parse(url)
			activity.startActivity(send)
			true
		} catch (e: ActivityNotFoundException) {
			showToast("GooglePlay does not exist.")
			false
		}
	}

	@SuppressLint("NewApi")
	private fun handleLoginScheme(params: JSONObject) {
		LoggerImpl.i("handleLoginScheme [$params]")

		closeParam = params
		checkServerToast(params)

		WebView.setWebContentsDebuggingEnabled((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

		/*
	 * param json <- app
	 *   {
	 *     "uid" = uid;
	 *     "sessionkey" = sessionToken;
	 *     "peppermint" = peppermint;
	 *   }
	 * */
		val uid = params.optString("uid")
		val sessionToken = params.optString("sessionkey")
		val peppermint = params.optString("peppermint")
		Property.INSTANCE.setValue(SocialKeys.UID, uid)
		Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
		Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)

		Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
		Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")

		AuthImpl.peppermintCurrentUid = uid
		AuthImpl.peppermintCurrentSession = sessionToken

		LoggerImpl.vL("SocialDialog handleLoginScheme, uid : $uid")
		LoggerImpl.vL("SocialDialog handleLoginScheme, sessionToken : ****")
		LoggerImpl.vL("SocialDialog handleLoginScheme, peppermint : ****")

		val accountV4 = AuthV4Impl.accountV4
		PushImpl.initialize(PushImpl.senderIDsList, accountV4)

		// With redirect_uri, the dialog stays open and loads that path under the hub base URL,
		// e.g. "next/page" becomes base + "/next/page". This uses a plain GET, without the
		// loadUrlCI body. Without it, cookies are flushed and the dialog closes.
		val url = params.optString("redirect_uri", null)
		if (url != null) {
			val endpoint = "${HostUrls.getBaseUrl(HubHosts.INSTANCE)}/$url"
			LoggerImpl.i("SOCIAL_URL_TEST", endpoint)
			loadUrl(endpoint)
		} else {
			CookieSyncManager.getInstance().sync()
			dismiss()
		}
	}

	/**
	 * Clears the stored uid, session token and peppermint, then requests disconnects from
	 * Facebook, Google and QQ. The QQ result is ignored. closeParam is set, so the close result
	 * follows the page's error_code.
	 */
	private fun handleLogoutScheme(params: JSONObject) {
		LoggerImpl.i("handleLogoutScheme [$params]")
		closeParam = params
		Property.INSTANCE.setValue(SocialKeys.UID, "")
		Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
		Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")

		SocialFacebookImpl.getInstance().disconnect()
		SocialGoogleImpl.getInstance().disconnect()
		SocialQQImpl.disconnect(object : SocialQQImpl.SocialQQListener {
			override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
			}
		})

		dismiss()
	}

	/**
	 * Records closeParam and then either follows redirect_uri or closes. Unlike login and bind, it
	 * stores no account values.
	 */
	private fun handleGuestAcquireUidScheme(params: JSONObject) {
		LoggerImpl.i("handleGuestAcquireUidScheme [$params]")
		closeParam = params

		WebView.setWebContentsDebuggingEnabled((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

		val url = params.optString("redirect_uri", null)
		if (url != null) {
			val endpoint = "${HostUrls.getBaseUrl(HubHosts.INSTANCE)}/$url"
			LoggerImpl.i("SOCIAL_URL_TEST", endpoint)
			loadUrl(endpoint)
		} else {
			CookieSyncManager.getInstance().sync()
			dismiss()
		}
	}

	/**
	 * Stores the uid, did, sessionkey and peppermint, clears the guest values and writes the uid
	 * into accountV4 before push is reinitialized with it. It always syncs cookies and closes,
	 * because bind has no redirect.
	 */
	private fun handleGuestBindScheme(params: JSONObject) {
		LoggerImpl.i("handleGuestBindScheme [$params]")
		closeParam = params

		WebView.setWebContentsDebuggingEnabled((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

		/*
		* param json <- app
		*   {
		*     "uid" = uid;
		*     "did" = did;
		*     "sessionkey" = sessionToken;
		*     "peppermint" = peppermint;
		*   }
	 */
		val uid = params.optString("uid")
		val did = params.optString("did")
		val sessionToken = params.optString("sessionkey")
		val peppermint = params.optString("peppermint")
		Property.INSTANCE.setValue(SocialKeys.UID, uid)
		Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
		Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
		Property.INSTANCE.setValue(SocialKeys.DID, did)

		// peppermint
		AuthImpl.peppermintCurrentUid = uid
		AuthImpl.peppermintCurrentSession = sessionToken

		Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
		Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")

		val accountV4 = AuthV4Impl.accountV4
		accountV4.setUid(uid)
		PushImpl.initialize(PushImpl.senderIDsList, accountV4)

		CookieSyncManager.getInstance().sync()
		dismiss()
	}

	/**
	 * Reads type, maxLongSize, outputFileType and quality, falling back to gallery, 500, JPEG and
	 * 100. Any type other than camera or gallery does nothing and the page gets no callback.
	 */
	private fun handleGetPictureScheme(params: JSONObject) {
		LoggerImpl.i("handleGetPictureScheme [$params]")
		//{
		//   "type":"camera", //gallery, camera
		//   "maxLongSize":500,
		//   "outputFileType":"JPEG", //JPEG, PNG
		//   "quality":100
		//}

		val typeString = params.optString("type", "gallery")
		val maxlongSize = params.optInt("maxLongSize", 500)
		val outputTypeString = params.optString("outputFileType", "JPEG")
		val quality = params.optInt("quality", 100)

		if (typeString == "camera") {
			HivePicture.getPictureFromCamera(maxlongSize, outputTypeString, quality, object : HivePicture.HivePictureResultListener {
				override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
					// The picture goes back as a single-quoted base64 string. A failed result or a
					// null string sends an empty string instead.
					loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString?.takeIf { result.isSuccess } ?: ""}')")
				}
			})
		} else if (typeString == "gallery") {
			HivePicture.getPictureFromGallery(maxlongSize, outputTypeString, quality, object : HivePicture.HivePictureResultListener {
				override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
					loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString?.takeIf { result.isSuccess } ?: ""}')")
				}
			})
		}
	}

	/**
	 * The data URI always starts with "package:", so the details screen for this app is the one
	 * requested. NEW_TASK lets it start outside the dialog's task flow, and startActivitySafely
	 * only prints a failure.
	 */
	private fun handleCallAppSetting() {
		val packageName = activity.packageName
		val data = Uri.parse("package:$packageName")
		val intent =
				if (data.toString().isBlank()) {
					Intent(Settings.ACTION_SETTINGS)
				} else {
					Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, data)
				}
		intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		startActivitySafely(activity, intent) { it.printStackTrace() }
	}

	/**
	 * Posting to the WebView runs the load on its UI thread. Handlers and SDK callbacks arriving
	 * on other threads can then reply to the page safely.
	 */
	private fun loadUrl(pageUrl: String) {
		LoggerImpl.i("loadUrl [$pageUrl]")
		webView.post { webView.loadUrl(pageUrl) }
	}

	/**
	 * The body is built inside the posted runnable, so it holds account and language values as
	 * they are when the load runs. It carries vid and vid type, the default graph data parsed as a
	 * JSON object, and the game language. It adds the INQUIRIES anchor for MYINQUIRY, a chatbot
	 * entry when chatbotJsonString is set, and engagement query parameters. It is sent as UTF-8
	 * bytes.
	 */
	private fun loadUrlCI(pageUrl: String) {
		LoggerImpl.i("loadUrl [$pageUrl]")
		webView.post {
			val postParam = JSONObject().apply {
				putKey(RequestKey.KEY_vid, AuthV4Impl.accountV4.vid)
				putKey(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
				putKey(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
				putKey(RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)

				type?.takeIf { it == SocialHive.HiveDialogType.MYINQUIRY }?.also {
					putKey(RequestKey.KEY_anchor, "INQUIRIES")
				}

				// The chatbot entry is itself a JSON object serialized to a string. For example,
				// "" gives {"action":"click_chatbot","param":""}, and {"a":1} gives the same with
				// param as a nested object.
				chatbotJsonString?.also { chatbot ->
					val chatbotParam = JSONObject()
					chatbotParam.putKey(RequestKey.KEY_action, "click_chatbot")
					if (chatbot.isEmpty()) {
						chatbotParam.putKey(RequestKey.KEY_param, chatbot)
					} else {
						chatbotParam.putKey(RequestKey.KEY_param, JSONObject(chatbot))
					}
					putKey(RequestKey.KEY_chatbot, chatbotParam.toString())
				}

				UserEngagementEvent.appendQueryParameters(this)
			}.toString()
			webView.postUrlCI(pageUrl, postParam.toByteArray(Charsets.UTF_8))
		}
	}

	/**
	 * Has no effect once dismiss has begun. Calling it again while already visible changes
	 * nothing.
	 */
	private fun showWebView() {
		if (!isDismissing) {
			window?.decorView?.visibility = View.VISIBLE
		}
	}

	/**
	 * HUB_E_SUCCESS and HUB_E_SOCIAL_NOTSUP are the error_code values written into the javascript:
	 * replies. loginHive and logoutHive build dialogs with shouldShow false, so they stay hidden
	 * until a page finishes, and the caller still has to call show().
	 */
	companion object {
		val HUB_E_SUCCESS = 0
		val HUB_E_SOCIAL_NOTSUP = -101

		private const val REQUEST_PERMISSIONS = 583286
		private const val NATIVE_BAR = 1109826
		private const val CLOSE_BUTTON = 1108829

		//////////////////////////////////////////////////////////////////////////////////////////////////////
		// Social Utils
		fun loginHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
			val url = HubHosts.authPath
			LoggerImpl.i("SOCIAL_URL_TEST", url)
			return SocialDialog(activity, url, false, listener)
		}

		fun logoutHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
			val url = HubHosts.logoutProcPath
			LoggerImpl.i("SOCIAL_URL_TEST", url)
			return SocialDialog(activity, url, false, listener)
		}

		//////////////////////////////////////////////////////////////////////////////////////////////////////
	}

	/**
	 * Replies through putSocialFriendList. Facebook and googleplus get service, type and
	 * error_code 0 once their friend request has been started. Any other service gets error_code
	 * -101 and no type.
	 */
	private fun handleSocialRequestFriendsScheme(params: JSONObject) {
		//QuestionScheme=c2shub://social/request_friends
		LoggerImpl.i("handleSocialRequestFriendsScheme [$params]")

		val serviceString = params.optString("service")
		val javascriptCall: String

		// facebook
		if (serviceString == "facebook") {
			val response = JSONObject()

			try {
				response.put("service", "facebook")
				response.put("type", "social/request_friends")
				response.put("error_code", HUB_E_SUCCESS) //0 이면 성공

				SocialFacebookImpl.getInstance().getFriends(object : SocialFacebook.ProfileListener {
					override fun onProfile(result: ResultAPI, profiles: List<SocialFacebook.ProfileFacebook>?) {
						val friends = JSONObject()

						try {
							var errCode: Int
							if (result.isSuccess) {
								if (profiles != null && !profiles.isEmpty()) {
									if (profiles.size == 1) {
										val profile = profiles[0]
										friends.put("uid", profile.uid)
										friends.put("email", profile.email)

										errCode = HUB_E_SUCCESS
									} else {
										errCode = HUB_E_SOCIAL_NOTSUP
									}
								} else {
									errCode = HUB_E_SOCIAL_NOTSUP
								}
							} else {
								errCode = HUB_E_SOCIAL_NOTSUP
							}

							friends.put("error_code", errCode)
						} catch (e: JSONException) {
							e.printStackTrace()
						}

					}
				})

			} catch (e: JSONException) {
				e.printStackTrace()
			}

			// The JSONObject text is inlined as a JavaScript object literal. eval given a
			// non-string returns it unchanged, so the page function receives an object.
			javascriptCall = "javascript:window['native'].putSocialFriendList(eval($response))"


		} else if (serviceString == "googleplus") {

			val response = JSONObject()

			try {
				response.put("service", "googleplus")
				response.put("type", "social/request_friends")
				response.put("error_code", HUB_E_SUCCESS) //0 이면 성공

				SocialGoogleImpl.getInstance().getFriends(object : SocialGoogleImpl.SocialProfileGoogleListener {
					override fun onProfile(result: ResultAPI, profiles: ArrayList<SocialGoogle.ProfileGoogle>?) {
						val friends = JSONObject()

						try {
							if (profiles == null || profiles.isEmpty() || profiles.size == 0) {
								LoggerImpl.i("request_friends, friends is null")
								val emptyFriends = ArrayList<SocialGoogle.ProfileGoogle>(0)
								val frindsArray = JSONArray(emptyFriends)
								friends.put("friends", frindsArray)
							}
						} catch (e: Exception) {
							e.printStackTrace()
						}

					}
				})

			} catch (e: Exception) {
				e.printStackTrace()
			}


			javascriptCall = "javascript:window['native'].putSocialFriendList(eval($response))"

		} else {
			val response = JSONObject()

			try {
				response.put("service", serviceString)
				response.put("error_code", HUB_E_SOCIAL_NOTSUP) //0 이면 성공

			} catch (e: JSONException) {
				e.printStackTrace()
			}


			javascriptCall = "javascript:window['native'].putSocialFriendList(eval($response))"
		}

		loadUrl(javascriptCall)
	}

	/**
	 * Facebook and QQ reply asynchronously from their SDK callbacks, while unknown services reply
	 * at once with -101. On Facebook success the reply carries the access token, the app id and
	 * error_code 0; on failure only error_code -9. On QQ success it carries token and openId; on
	 * failure no error_code is set. Every reply goes to putSocialUserToken.
	 */
	private fun handleSocialRequestUserTokenScheme(params: JSONObject) {
		//QuestionScheme=c2shub://social/request_user_token
		LoggerImpl.i("handleSocialRequestUserTokenScheme [$params]")

		val serviceString = params.optString("service")
		val javascriptCall: String

		// facebook
		if (serviceString == "facebook") {
			LoggerImpl.i("SocialDialog handleSocialRequestUserTokenScheme, facebook")
			SocialFacebookImpl.getInstance().getMyProfile(object : SocialFacebook.ProfileListener {
				override fun onProfile(result: ResultAPI, profiles: List<SocialFacebook.ProfileFacebook>) {
					var response = JSONObject()
					try {
						response.put("service", "facebook")
						response.put("type", "social/request_user_token")

						if (result.isSuccess) {
							response.put("token", SocialFacebookImpl.getInstance().getAccessToken())
							response.put("appid", SocialFacebookImpl.getInstance().getApplicationId())
							response.put("error_code", HUB_E_SUCCESS)
						} else {
							response.put("error_code", -9)
						}
					} catch (e: JSONException) {
						e.printStackTrace()
					} catch (e: Exception) {
						e.printStackTrace()
					}

					LoggerImpl.i("SocialDialog handleSocialRequestUserTokenScheme, call javascript with json(facebook)")
					val streamedResponse = "javascript:window['native'].putSocialUserToken(eval($response))"
					loadUrl(streamedResponse)
				}
			})

		} else if (serviceString == "qq") {
			SocialQQImpl.connect(object : SocialQQImpl.SocialQQListener {
				override fun onComplete(result: ResultAPI, json: JSONObject?) {
					val resultJson = JSONObject()
					try {
						resultJson.put("service", "qq")
						resultJson.put("type", "social/request_user_token")

						if (result.isSuccess) {
							json?.also {
								resultJson.put("token", it.optString("token"))
								resultJson.put("openId", it.optString("openId"))
							}
							resultJson.put("error_code", HUB_E_SUCCESS)
						}
					} catch (e: Exception) {
						e.printStackTrace()
					}
					val streamedResponse = "javascript:window['native'].putSocialUserToken(eval($resultJson))"
					loadUrl(streamedResponse)
				}
			})
		} else {
			val response = JSONObject()

			try {
				response.put("service", serviceString)
				response.put("type", "social/request_user_token")
				response.put("error_code", HUB_E_SOCIAL_NOTSUP) //0 이면 성공

			} catch (e: JSONException) {
				e.printStackTrace()
			}


			javascriptCall = "javascript:window['native'].putSocialUserToken(eval($response))"
			loadUrl(javascriptCall)
		}

	}

	/**
	 * Only exactly one returned profile counts as success. Facebook adds uid and email, and Google
	 * also adds username and picture. No profiles, several profiles or a failed result give
	 * error_code -101. Both providers reply asynchronously through putSocialUserData.
	 */
	private fun handleSocialRequestUserProfileScheme(params: JSONObject) {
		//QuestionScheme=c2shub://social/request_user_profile
		LoggerImpl.i("handleSocialRequestUserProfileScheme [$params]")

		val serviceString = params.optString("service")
		val javascriptCall: String
		// facebook
		if (serviceString == "facebook") {
			SocialFacebookImpl.getInstance().getMyProfile(object : SocialFacebook.ProfileListener {
				override fun onProfile(result: ResultAPI, profiles: List<SocialFacebook.ProfileFacebook>) {
					var response = JSONObject()
					try {
						response.put("service", "facebook")
						response.put("type", "social/request_user_profile")

						var errCode: Int
						if (result.isSuccess) {
							if (!profiles.isEmpty()) {
								if (profiles.size == 1) {
									val profile = profiles[0]
									response.put("uid", profile.uid)
									response.put("email", profile.email)

									errCode = HUB_E_SUCCESS
								} else {
									errCode = HUB_E_SOCIAL_NOTSUP
								}
							} else {
								errCode = HUB_E_SOCIAL_NOTSUP
							}
						} else {
							errCode = HUB_E_SOCIAL_NOTSUP
						}
						response.put("error_code", errCode)
					} catch (e: JSONException) {
						e.printStackTrace()
					}

					val streamedResponse = "javascript:window['native'].putSocialUserData(eval(" + response + "))"
					LoggerImpl.iL("handleSocialRequestUserProfileScheme response[$streamedResponse]")

					LoggerImpl.iR("handleSocialRequestUserProfileScheme")

					loadUrl(streamedResponse)
				}
			})

		} else if (serviceString == "googleplus") {
			SocialGoogleImpl.getInstance().getMyProfile(object : SocialGoogleImpl.SocialProfileGoogleListener {
				override fun onProfile(result: ResultAPI, profiles: ArrayList<SocialGoogle.ProfileGoogle>?) {
					var response = JSONObject()
					try {
						response.put("service", "googleplus")
						response.put("type", "social/request_user_profile")

						var errCode: Int
						if (result.isSuccess) {
							if (profiles != null && !profiles.isEmpty()) {
								if (profiles.size == 1) {
									val profile = profiles[0]
									response.put("uid", profile.userId)
									response.put("email", profile.email)
									response.put("username", profile.displayName)
									response.put("picture", profile.profileImageUrl)

									errCode = HUB_E_SUCCESS
								} else {
									errCode = HUB_E_SOCIAL_NOTSUP
								}
							} else {
								errCode = HUB_E_SOCIAL_NOTSUP
							}
						} else {
							errCode = HUB_E_SOCIAL_NOTSUP
						}

						response.put("error_code", errCode)
					} catch (e: JSONException) {
						e.printStackTrace()
					}

					val streamedResponse = "javascript:window['native'].putSocialUserData(eval(" + response + "))"
					LoggerImpl.i("handleSocialRequestUserProfileScheme response[$streamedResponse]")

					loadUrl(streamedResponse)
				}
			})
		} else {
			var response = JSONObject()

			try {
				response.put("service", serviceString)
				response.put("type", "social/request_user_profile")
				response.put("error_code", HUB_E_SOCIAL_NOTSUP) //0 이면 성공
			} catch (e: JSONException) {
				e.printStackTrace()
			}

			javascriptCall = "javascript:window['native'].putSocialUserData(eval($response))"
			loadUrl(javascriptCall)
		}
	}

	/**
	 * For a known service, result is 1 when a connected session was disconnected and 0 when it was
	 * already logged out, with error_code 0 either way. The QQ disconnect completes
	 * asynchronously, but result 1 is set without waiting for it. Any other service gets -101 and
	 * no result.
	 */
	private fun handleSocialLogoutScheme(params: JSONObject) {
		//QuestionScheme=c2shub://social/logout
		LoggerImpl.i("handleSocialRequestUserTokenScheme [$params]")

		var javascriptCall: String

		if (params.optString("service") == "facebook") {
			val response = JSONObject()

			try {
				response.put("service", "facebook")
				response.put("type", "social/logout")
				response.put("error_code", HUB_E_SUCCESS) //0 이면 성공

				//Social Logout
				if (SocialFacebookImpl.getInstance().isConnected) {
					SocialFacebookImpl.getInstance().disconnect()
					response.put("result", 1)
				} else {
					// 이미 페이스북 로그 아웃 되어 있음
					response.put("result", 0)
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}

			javascriptCall = "javascript:window['native'].socialLogoutResultCallback(eval($response))"

		} else if (params.optString("service") == "googleplus") {


			val response = JSONObject()

			try {
				response.put("service", "googleplus")
				response.put("type", "social/logout")
				response.put("error_code", HUB_E_SUCCESS) //0 이면 성공

				//Social Logout
				if (SocialGoogleImpl.getInstance().isConnected) {
					SocialGoogleImpl.getInstance().disconnect()
					response.put("result", 1)
				} else {
					// 이미 구글 로그 아웃 되어 있음
					response.put("result", 0)
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}


			javascriptCall = "javascript:window['native'].socialLogoutResultCallback(eval($response))"

		} else if (params.optString("service") == "qq") {
			val response = JSONObject()

			try {
				response.put("service", "qq")
				response.put("type", "social/logout")
				response.put("error_code", HUB_E_SUCCESS) //0 이면 성공

				//Social Logout
				if (SocialQQImpl.isConnected) {
					SocialQQImpl.disconnect(object : SocialQQImpl.SocialQQListener {
						override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
							LoggerImpl.i("SocialDialog handleSocialLogoutScheme, qq logout success")
						}
					})
					response.put("result", 1)
				} else {
					// 이미 QQ 로그 아웃 되어 있음
					response.put("result", 0)
				}
			} catch (e: JSONException) {
				e.printStackTrace()
			}


			javascriptCall = "javascript:window['native'].socialLogoutResultCallback(eval($response))"
		} else {
			val response = JSONObject()

			try {
				response.put("service", params.optString("service"))
				response.put("type", "social/logout")
				response.put("error_code", HUB_E_SOCIAL_NOTSUP) //0 이면 성공
			} catch (e: JSONException) {
				e.printStackTrace()
			}


			javascriptCall = "javascript:window['native'].socialLogoutResultCallback(eval($response))"
		}

		loadUrl(javascriptCall)
	}

	/**
	 * Reports is_authorized as 1 or 0 from the wrapper's isConnected, with error_code 0, for
	 * Facebook and googleplus. Every other service gets -101 and no is_authorized field. The reply
	 * always goes to socialIsAuthorizedResult.
	 */
	private fun handleSocialIsAuthorizedScheme(params: JSONObject) {
		//QuestionScheme=c2shub://social/is_authorized
		LoggerImpl.i("handleSocialIsAuthorizedScheme [$params]")

		var javascriptCall: String
		if (params.optString("service") == "facebook") {
			val response = JSONObject()

			try {
				response.put("service", "facebook")
				response.put("type", "social/is_authorized")
				response.put("error_code", HUB_E_SUCCESS) //0 이면 성공
				response.put("is_authorized", if (SocialFacebookImpl.getInstance().isConnected) 1 else 0)
			} catch (e: JSONException) {
				e.printStackTrace()
			} catch (e: Exception) {
				e.printStackTrace()
			}

			javascriptCall = "javascript:window['native'].socialIsAuthorizedResult(eval($response))"

		} else if (params.optString("service") == "googleplus") {


			val response = JSONObject()

			try {
				response.put("service", "googleplus")
				response.put("type", "social/is_authorized")
				response.put("error_code", HUB_E_SUCCESS) //0 이면 성공
				response.put("is_authorized", if (SocialGoogleImpl.getInstance().isConnected) 1 else 0)
			} catch (e: JSONException) {
				e.printStackTrace()
			} catch (e: Exception) {
				e.printStackTrace()
			}


			javascriptCall = "javascript:window['native'].socialIsAuthorizedResult(eval($response))"

		} else {
			val response = JSONObject()

			try {
				response.put("service", params.optString("service"))
				response.put("type", "social/is_authorized")
				response.put("error_code", HUB_E_SOCIAL_NOTSUP) //0 이면 성공
			} catch (e: JSONException) {
				e.printStackTrace()
			}


			javascriptCall = "javascript:window['native'].socialIsAuthorizedResult(eval($response))"
		}

		loadUrl(javascriptCall)
	}
}
