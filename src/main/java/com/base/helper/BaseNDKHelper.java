/*
 * Bridges a native activity to Android services for native code. initHelper stores the activity in
 * static and instance fields, reads the APK path, reports the CPU count and device build strings
 * through the native BaseSetSessionPlatform, and registers a receiver that caches the latest
 * battery broadcast. Later calls read screen size, rotation, notch-safe width, battery, thermal
 * and do-not-disturb state from that cached state and the activity's window. The soft keyboard
 * flow keeps one edit text, set by setupSoftKeyboard, whose shown state toggleSoftKeyboard flips
 * and whose text a text watcher mirrors into a static string. Video playback prepares an asset
 * with MediaPlayer and starts it once both a surface view and preparation are ready, and
 * setAppContext must run before initHelper.
 */
package com.base.helper;

import android.Manifest;
import android.app.NativeActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.IOException;

public class BaseNDKHelper {
    //Public Data
    public static BaseNDKHelper mInstance;
    /**
     * Set by initHelper to the activity and passed as the context when a message box is created.
     */
    public static Context mActivityContext;
    /**
     * Cleared when the keyboard is shown and by getSoftKeyboardBackPressed, which reports the
     * value once.
     */
    public static boolean mSoftKeyboardBackPressed;

    //Private Data
    private NativeActivity mActivity;
    /**
     * Application context from setAppContext; initHelper, vibrate, the do-not-disturb checks and
     * initVideo all dereference it.
     */
    private static Context mAppContext;
    /**
     * When true, screen size and metrics queries below API 28 use the app area instead of the real
     * display, and on API 28 or later getScreenSafeWidth subtracts the cutout inset.
     */
    private static boolean mDrawingInNotch = false;
    private String apkFilePath;

    //Soft Keyboard Data
    public enum tSoftKeyboard {
        Default, Number, Text, Email, URL
    }

    /**
     * Chosen by showSoftKeyboard from its integer code and mapped to an input type by
     * toggleSoftKeyboard.
     */
    private static tSoftKeyboard mSoftKeyboardType = tSoftKeyboard.Default;
    private static BSoftKeyboardEditText mSoftKeyboardDefault;
    /**
     * True while the keyboard is meant to be shown; each toggleSoftKeyboard call flips it, and
     * show and hide check it so their calls stay paired.
     */
    private static boolean mSoftKeyboardState = false;
    /**
     * Latest keyboard text, updated by the text watcher on each edit and by setSoftKeyboardText.
     */
    private static String mCurrText;
    /**
     * Text placed in the edit text each time the keyboard opens.
     */
    private static String mStartText;
    /**
     * -1 means no limit is applied; hideSoftKeyboard resets it to -1.
     */
    private static int mTextMaxCharacters = -1;
    private static BMsgBoxJava mMsgBox;

    //Log Data
    private static String TAG = "### BaseNDKHelper ###";
    /**
     * When true, helperLog writes nothing.
     */
    private static boolean mIsPublish;


    public static void SetDrawingInNotch(boolean inNotch) {
        mDrawingInNotch = inNotch;
    }

    public static BaseNDKHelper getInstance() {
        return mInstance;
    }


    /**
     * Updated system apps and non-system apps get their own nativeLibraryDir; only a system app
     * that was never updated gets the fixed system library path. The flags come from the context
     * set by setAppContext.
     */
    public static String getNativeLibraryDirectory(Context context) {
        ApplicationInfo ai = mAppContext.getApplicationInfo();
        if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ||
                (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return ai.nativeLibraryDir;
        }
        return "/system/lib/";
    }

    /**
     * @return True if show SoftKeyboard.
     */
    public static boolean getSoftKeyboardState() {
        return mSoftKeyboardState;
    }

    public static void helperLog(String str) {
        if (!mIsPublish) {
            Log.i(TAG, str);
        }
    }

    /**
     * Sets the log tag here and in BMsgBoxJava; a publish build silences helperLog.
     */
    public static void initHelperJava(String tagStr, boolean isPublish) {
        TAG = tagStr;
        mIsPublish = isPublish;
        BMsgBoxJava.setTAG(tagStr);
    }

    public static void setAppContext(Context context) {
        mAppContext = context;
    }

    /**
     * Implemented in native code; initHelper calls it once with the processor count and device
     * build strings.
     */
    public static native void BaseSetSessionPlatform(int n,
                                                     String manufacturer,
                                                     String product,
                                                     String deviceName,
                                                     String model);

    /**
     * Created by initHelper and refilled in place by each getDisplayMetrics call.
     */
    private DisplayMetrics metrics;

    /**
     * Without the notification policy permission this returns true; with it, it returns true only
     * when the app's notifications are disabled.
     */
    public boolean getAppDNDStatus() {
        if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_GRANTED) {
            NotificationManager helper = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            return !helper.areNotificationsEnabled();
        }
        return true;
    }

    /**
     * Fills the shared message box created in initHelper, then posts it to the UI thread, so the
     * dialog appears after this returns.
     */
    public void CreateMsgBox(String title, String msg, String btnType,
                             String btn1, String btn2) {
        mMsgBox.Create(mActivityContext, title, msg, btnType, btn1, btn2);
        mActivity.runOnUiThread(mMsgBox);

    }

    public String getApkFilePath() {
        return apkFilePath;
    }

    /**
     * Copies what the battery receiver cached from the last battery-changed broadcast: temperature
     * in degrees Celsius, level as a percentage, and the raw level and scale unchanged.
     */
    public Object getBatteryInfo() {
        jBatteryInfo info = new jBatteryInfo();
        info.mTemperature = mBatteryInfoReceiver.getTemperature();
        info.mStatus = mBatteryInfoReceiver.getStatus();
        info.mLevel = mBatteryInfoReceiver.getLevel();
        info.mLevelRaw = mBatteryInfoReceiver.getLevelRaw();
        info.mScaleRaw = mBatteryInfoReceiver.getLevelScaleRaw();
        return info;
    }

    public Object getDisplayMetrics() {
        jDisplayMetrics info = new jDisplayMetrics();
        // Real metrics include system decorations; the smaller app-area metrics are used only
        // below API 28 while drawing in the notch.
        if(Build.VERSION.SDK_INT >= 28 || !mDrawingInNotch) {
            mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        
        // Values follow the current orientation, e.g. a 1080 by 2340 real display held in
        // landscape gives mWidth 2340 and mHeight 1080.
        info.mWidth = metrics.widthPixels;
        info.mHeight =metrics.heightPixels;
        info.mDpiX = metrics.xdpi;
        info.mDpiY =metrics.ydpi;
        return info;
    }

    /**
     * True only when the permission is granted and the interruption filter is none, meaning total
     * silence; other filters such as priority-only give false.
     */
    public boolean getPhoneDNDStatus() {
        if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_GRANTED) {
            NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null
                    && notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same real-size versus app-area choice as getDisplayMetrics.
     */
    public int getScreenPixelsWidth() {
        Point point = new Point();
        if(Build.VERSION.SDK_INT >= 28 || !mDrawingInNotch) {
            mActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
        } else {
            mActivity.getWindowManager().getDefaultDisplay().getSize(point);
        }
        return point.x;
    }

    public int getScreenPixelsHeight() {
        Point point = new Point();
        if(Build.VERSION.SDK_INT >= 28 || !mDrawingInNotch) {
            mActivity.getWindowManager().getDefaultDisplay().getRealSize(point);
        } else {
            mActivity.getWindowManager().getDefaultDisplay().getSize(point);
        }
        return point.y;
    }

    /**
     * @return Display rotation index (0 to 3).
     */
    public int getScreenRotation() {
        // Maps the Surface rotation constants to indices, e.g. ROTATION_90 gives 1; ROTATION_0 or
        // any other value gives 0.
        int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        if (orientation == Surface.ROTATION_270) {
            return 3;
        } else if (orientation == Surface.ROTATION_180) {
            return 2;
        } else if (orientation == Surface.ROTATION_90) {
            return 1;
        }
        return 0;
    }

    /**
     * An inset is subtracted only on API 28 or later with notch drawing and a reported cutout; in
     * every other case the full pixel width is returned.
     */
    public int getScreenSafeWidth() {
        if(Build.VERSION.SDK_INT >= 28 && mDrawingInNotch) {
            View decorView = mActivity.getWindow().getDecorView();
            if (decorView != null) {
                WindowInsets wi = decorView.getRootWindowInsets();
                if(wi!=null) {
                    DisplayCutout dc = wi.getDisplayCutout();
                    if (dc != null) {
                        int notchWidth = 0;
                        // At 90 degrees the left inset is used and every other rotation uses the
                        // right one, e.g. width 2340 with a right inset of 80 gives 2260.
                        int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                        if (orientation == Surface.ROTATION_90) {
                            notchWidth = dc.getSafeInsetLeft();
                        } else {
                            notchWidth = dc.getSafeInsetRight();
                        }
                        return (getScreenPixelsWidth() - notchWidth);
                    }
                }
            }
        }
        return getScreenPixelsWidth();
    }

    /**
     * @return the mSoftKeyboardBackPressed
     */
    public boolean getSoftKeyboardBackPressed() {
        // Returns the flag and clears it, so each back press is reported once.
        boolean temp = mSoftKeyboardBackPressed;
        mSoftKeyboardBackPressed = false;
        return temp;
    }

    /**
     * @return the mCurrText
     */
    public String getSoftKeyboardText() {
        return mCurrText;
    }

    /**
     * Buckets battery temperature in degrees Celsius: below 32 gives 1, below 37 gives 2, below 42
     * gives 3, otherwise 4; e.g. a raw extra of 385 becomes 38.5 and gives 4.
     */
    public int getThermalState() {
        double temp = mBatteryInfoReceiver.getTemperature();
        if(temp < 32) {
            return 1;
        }

        if(temp < 37) {
            return 2;
        }

        if(temp < 42) {
            return 3;
        }
        return 4;
    }

    /**
     * @return True if soft keyboard was visible.
     */
    public boolean hideSoftKeyboard() {
        // Clears the character limit on both the stored value and the edit text before the toggle
        // hides the keyboard.
        if (mSoftKeyboardState) {
            mTextMaxCharacters = -1;
            mSoftKeyboardDefault.restoreTextMaxCharacters();
            toggleSoftKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Stores this as the singleton and the activity in instance and static fields; setAppContext
     * must have run first.
     */
    public void initHelper(NativeActivity activity) {
        mInstance = this;
        mActivity = activity;
        mActivityContext = activity;
        metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mAppContext.getApplicationInfo();

        ApplicationInfo appInfo;
        PackageManager packMgmr = mActivity.getPackageManager();
        try {
            appInfo = packMgmr.getApplicationInfo(mActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to load find Assets");
            e.printStackTrace();
            // Without package info there is no APK path, so initialization stops with an unchecked
            // exception.
            throw new RuntimeException(
                    "Unable to locate assets, aborting...");
        }
        apkFilePath = appInfo.sourceDir;

        mMsgBox = new BMsgBoxJava();
        BaseSetSessionPlatform(Runtime.getRuntime().availableProcessors(), android.os.Build.MANUFACTURER, android.os.Build.PRODUCT, android.os.Build.DEVICE, android.os.Build.MODEL);

        // Registering for the sticky battery-changed action fills the receiver from the current
        // battery state and from each later change.
        mBatteryInfoReceiver = new batteryInfoReceiver();
        mActivity.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static  native boolean BaseNDKonBackPressed();
    public boolean onBackPressed() {
        // The native result is returned unchanged to the caller.
        return BaseNDKonBackPressed();
    }

    public static  native void BaseNDKonStop();
    public void onStop() {
        BaseNDKonStop();

    }
    //VideoPlay
    private SurfaceView mSurfaceView = null;
    private MediaPlayer mMediaPlayer = null;
    private boolean mMediaPlayerLoaded = false;
    private boolean mVideoExitsChecked = false;
    private boolean mIsVideoFinished = false;
    private boolean mRequestPlayVideo = false;

    /**
     * Marks that a video was checked, opens the asset and starts asynchronous preparation; the
     * listeners below run later, when preparation or playback finishes. If openFd throws, the
     * exception is only printed and no player is created here.
     */
    public void initVideo(String videoFilePath) {
        mVideoExitsChecked = true;
        try {

            AssetFileDescriptor afd = mAppContext.getAssets().openFd(videoFilePath);
            // Without a descriptor, any surface view is detached from its parent and no player is
            // created.
            if (afd == null) {
                if(mSurfaceView != null)
                {
                    ((ViewGroup) mSurfaceView.getParent()).removeView(mSurfaceView);
                }
                return;
            }

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            mMediaPlayer.prepareAsync();
            mMediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        public void onPrepared(MediaPlayer player) {
                            // Loops in wait while no surface view is set, since setDisplay below
                            // needs its holder.
                            synchronized (this) {
                                while (mSurfaceView == null) {
                                    try {
                                        wait();
                                    } catch (InterruptedException e) {
                                        Log.e(TAG , "exception why waiting for surface");
                                    }
                                }
                            }
                            player.setDisplay(mSurfaceView.getHolder());
                            // Honors a playVideo call that came before preparation finished;
                            // without one, playback waits for playVideo.
                            if (mRequestPlayVideo){
                                player.start();
                            }
                            // Marks readiness so later playVideo calls start playback at once.
                            mMediaPlayerLoaded = true;
                        }
                    });
            mMediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        // Stops the player if needed, releases it, detaches and forgets the
                        // surface view, and sets the flag read through isVideoFinished.
                        public void onCompletion(MediaPlayer player) {
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            player.release();
                            if (mSurfaceView != null) {
                                ((ViewGroup) mSurfaceView.getParent()).removeView(mSurfaceView);
                                mSurfaceView = null;
                            }
                            mIsVideoFinished = true;
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isVideoFinished() {
        return mIsVideoFinished;
    }

    public boolean playVideo() {
        // Returns false only when no player exists; otherwise it starts now if the surface and
        // preparation are ready, or records the request for onPrepared.
        if (mMediaPlayer == null) {
            return  false;
        }
        if(mSurfaceView != null && mMediaPlayerLoaded) {
            mMediaPlayer.start();
        } else {
            mRequestPlayVideo = true;
        }
        return true;
    }

    public void setSoftKeyboardText(final String textValue, final int textMaxCharacters) {
        // Runs on the UI thread, so the edit text and mCurrText may change after this returns; a
        // limit of -1 keeps the current limit.
        mActivity.runOnUiThread(new Runnable() {

            public void run() {
                if (textMaxCharacters != -1) {
                    mSoftKeyboardDefault.setTextMaxCharacters(textMaxCharacters);
                }

                mSoftKeyboardDefault.setText(textValue);

                // Move cursor to end of text.
                mSoftKeyboardDefault.setSelection(mSoftKeyboardDefault.getText().length());
                mCurrText = textValue;
            }

        });
    }

    public void setSurfaceView(SurfaceView view) {
        mSurfaceView = view;
    }

    /**
     * Must be called before any show, hide or text call, since those dereference the stored edit
     * text. The listeners route Done or Enter to a toggle and copy each edit into mCurrText.
     */
    public void setupSoftKeyboard(BSoftKeyboardEditText softKeyboardEditText) {
        mSoftKeyboardDefault = softKeyboardEditText;
        mSoftKeyboardDefault
                .setOnEditorActionListener(new SoftKeyboardEditorActionListener());
        mSoftKeyboardDefault.addTextChangedListener(new SoftKeyboardTextWatcher());
    }

    /**
     * @return True if soft keyboard was hidden.
     */
    public boolean showSoftKeyboard(final int keyboardType, String startTextValue, int textMaxCharacters) {
        // Acts only when the keyboard is hidden; codes 1 to 4 pick Number, Text, Email and URL,
        // and 0 or any other code picks Default. E.g. code 3 with limit 64 opens an email keyboard
        // filled with the start text.
        if (!mSoftKeyboardState) {
            switch (keyboardType) {
                case 1:
                    mSoftKeyboardType = tSoftKeyboard.Number;
                    break;
                case 2:
                    mSoftKeyboardType = tSoftKeyboard.Text;
                    break;
                case 3:
                    mSoftKeyboardType = tSoftKeyboard.Email;
                    break;
                case 4:
                    mSoftKeyboardType = tSoftKeyboard.URL;
                    break;
                case 0:
                default:
                    mSoftKeyboardType = tSoftKeyboard.Default;
                    break;
            }
            mStartText = startTextValue;
            mTextMaxCharacters = textMaxCharacters;
            toggleSoftKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Drops the keyboard reference; setupSoftKeyboard must run again before keyboard calls.
     */
    public void shutdownHelper() {

        shutdownSoftKeyboard();
    }

    /**
     * API 26 and later use a one-shot effect at default amplitude; older levels use the
     * millisecond overload.
     */
    public void vibrate(int milliseconds) {

        Vibrator v = (Vibrator) mAppContext.getSystemService(Context.VIBRATOR_SERVICE);

        if(Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(milliseconds);
        }
    }

    public void shutdownSoftKeyboard() {
        mSoftKeyboardDefault = null;
    }

    private void softKeyboardEnterPressed() {
        // Done or Enter reaches here while the keyboard is shown, so the toggle hides it.
        toggleSoftKeyboard();
    }

    private void toggleSoftKeyboard() {
        // Flips the state first, so the branch below acts on the new state: true shows and false
        // hides.
        mSoftKeyboardState = !mSoftKeyboardState;
        int inputType;
        switch (mSoftKeyboardType) {
            case Number:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case Text:
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
            case Email:
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case URL:
                inputType = InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
                break;
            case Default:
            default:
                inputType = InputType.TYPE_NULL;
                break;
        }
        // E.g. Number gives TYPE_CLASS_NUMBER plus the auto-complete flag, while Default starts
        // from TYPE_NULL so only that flag is set.
        inputType = inputType | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;

        mSoftKeyboardDefault.setInputType(inputType);
        final InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mSoftKeyboardState) {
            // Show the keyboard.
            mSoftKeyboardBackPressed = false;
            // The start text and limit are queued before the focus and show request, so the edit
            // text holds that text before it takes focus.
            setSoftKeyboardText(mStartText, mTextMaxCharacters);
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final InputMethodManager inputManager = (InputMethodManager) mActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard
                    // appears.
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    mSoftKeyboardDefault.requestFocus();
                    // Open soft keyboard.
                    Boolean result = inputManager.showSoftInput(
                            mSoftKeyboardDefault, 0);
                    // A false result is only logged; mSoftKeyboardState stays true.
                    if (!result) {
                        Log.w(TAG, String.format(
                                "showSoftKeyboard - showSoftInput failed"));
                    }
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    final InputMethodManager inputMgr = (InputMethodManager) mActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    // Hides the keyboard through the edit text's window token, then drops focus so
                    // key input no longer goes to it.
                    inputMgr.hideSoftInputFromWindow(
                            mSoftKeyboardDefault.getWindowToken(), 0);

                    mSoftKeyboardDefault.clearFocus();
                }
            });
        }
    }

    public class SoftKeyboardEditorActionListener implements
            TextView.OnEditorActionListener {

        private SoftKeyboardEditorActionListener() {
        }

        public boolean onEditorAction(TextView textView, int actionId,
                                      KeyEvent event) {

            // The Done action or an Enter key-down closes the keyboard and is consumed; other
            // actions pass through.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {

                softKeyboardEnterPressed();
                return true;
            }

            return false; // Not consumed
        }

    }

    public class SoftKeyboardTextWatcher implements TextWatcher {

        private SoftKeyboardTextWatcher() {
        }

        public void afterTextChanged(Editable s) {
            // Mirrors every edit into mCurrText, which getSoftKeyboardText returns.
            mCurrText = s.toString();
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }

    private batteryInfoReceiver mBatteryInfoReceiver;
    /**
     * Caches the raw battery extras from each broadcast; the getters convert them for callers.
     */
    public class batteryInfoReceiver extends BroadcastReceiver
    {
        public int mTemperature = 0;
        public int mStatus = 0;
        public int mLevel = 0;
        public int mScale = 0;

        private batteryInfoReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            // Missing extras fall back to 0, with status -1 and scale 100.
            mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            mStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }

        public float getTemperature()
        {
            // The temperature extra is in tenths of a degree Celsius, so 385 becomes 38.5.
            return mTemperature / 10.0f;
        }

        public int getStatus()
        {
            return mStatus;
        }

        public int getLevel()
        {
            // Integer percentage truncated toward zero, e.g. level 45 of scale 50 gives 90, and 7
            // of 9 gives 77.
            return mLevel * 100 / mScale;
        }

        public int getLevelRaw()
        {
            return mLevel;
        }

        public int getLevelScaleRaw()
        {
            return mScale;
        }
    }

    /**
     * Result holder returned as Object by getBatteryInfo; the caller reads its public fields.
     */
    public class jBatteryInfo {
        public float mTemperature = 0;
        public int mStatus = 0;
        public int mLevel = 0;
        public int mLevelRaw = 0;
        public int mScaleRaw = 0;
    }

    /**
     * Result holder returned as Object by getDisplayMetrics, holding pixel sizes and dots per inch
     * on each axis.
     */
    public class jDisplayMetrics {
        public int mWidth = 0;
        public int mHeight = 0;
        public float mDpiX = 0;
        public float mDpiY = 0;

    }
}
