/*
 * Works out which permission groups the app still needs to explain to the user, and can show them
 * as a full-screen list with a localized title and description for each. On construction it reads
 * the app's requested permissions from the package manager and keeps those returned by
 * CheckPermission.shouldShowRequestPermissions. It maps each one to a permission group: before API
 * 29 it asks the platform for the group, and from 29 on it uses a fixed table. It then removes
 * duplicates and records a single "Common" entry when any group remains. With a finish listener,
 * the view also inflates its layout into the activity and builds one row per group in resetUI.
 * Tapping OK or pressing back calls the listener, and a configuration change re-inflates the
 * layout and rebuilds the rows from the same group list.
 */
package com.galvivo.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Permission
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Configuration
import com.galvivo.ui.effect.setTouchEffect

/**
 * With a null finishedListener the constructor only computes the group lists and never inflates or
 * shows a layout, so the getters and string helpers still work without any UI.
 */
class CheckPermissionLayoutV2(private val activity: Activity,  private val finishedListener: OnFinishedListener? = null): RelativeLayout(activity) {
    /**
     * Application context used by the string helpers to resolve resource ids by name inside the
     * app's own package.
     */
    private val mContext: Context = activity.applicationContext
    private var rootView: RelativeLayout? = null
    private var permissionLayoutContentView: LinearLayout? = null
    private var permissionLayoutButtonOK: TextView? = null
    /**
     * Distinct permission group names, filled in init before any UI is built; resetUI reads it to
     * create one row per entry.
     */
    private var permissionList : ArrayList<String> = ArrayList()
    /**
     * Holds the single entry "Common" once at least one group was found, and stays empty
     * otherwise.
     */
    private var commonList : ArrayList<String> = ArrayList()
    /**
     * Rows that the last resetUI added to the content view, kept so the next call can empty them
     * before adding new ones.
     */
    private var textViewArr: ArrayList<LinearLayout> = ArrayList()

    fun getPermissionList(): ArrayList<String> {
        return permissionList
    }

    fun getCommonList(): ArrayList<String> {
        return commonList
    }

    /**
     * Only notifies the listener; the view stays attached and its children stay in place until
     * release or the caller removes it.
     */
    fun finish() {
        finishedListener?.onFinished()
    }

    interface OnFinishedListener {
        fun onFinished()
    }

    /**
     * The layout is inflated before resetUI so its findViewById calls can find the children, and
     * the group list is computed before resetUI because the rows come from it. Because the layout
     * is attached to this view, View.inflate returns this view itself, so rootView is this layout
     * and setContentView puts this view on screen.
     */
    init {
        if (finishedListener != null) {
            rootView = View.inflate(activity,
                context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName),
                this) as RelativeLayout
            activity.setContentView(rootView)
        }
        // Chooses how a permission is mapped to a group: the platform's group info below API 29,
        // the fixed table in getOldPermissionGroup from API 29 on.
        if (Build.VERSION.SDK_INT >= 29) {
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }
        if (finishedListener != null) {
            textViewArr = ArrayList()
            resetUI()
        }
    }

    /**
     * The back key is handled like the OK button and just notifies the listener.
     */
    fun onBackKeyDown() {
        this.finish()
    }

    /**
     * Removing the old children first keeps the re-inflated layout from stacking on top of the
     * previous one. resetUI then finds the new views, reattaches the OK handler and rebuilds the
     * rows from the unchanged permissionList.
     */
    public override fun onConfigurationChanged(newConfig: android.content.res.Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (rootView != null) {
            rootView!!.removeAllViews()
        }
        rootView = View.inflate(activity, context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName), this) as RelativeLayout
        activity.setContentView(rootView)
        resetUI()
    }

    /**
     * Drops all children of the inflated layout; the group lists are kept.
     */
    fun release() {
        if (rootView != null) {
            rootView!!.removeAllViews()
        }
    }

    /**
     * For each permission it looks up PermissionInfo.group and then the PermissionGroupInfo, and
     * keeps only the nine listed group names. A failure for one permission is logged and that
     * permission is skipped. A failure reading the package info is logged and leaves the list
     * empty.
     */
    private fun checkPermissionGroup(context: Context) {
        permissionList.clear()

        try {
            val pInfo = context.applicationContext.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = pInfo.requestedPermissions
            // Only permissions that the shouldShowRequestPermissions call returns are considered;
            // the rest never reach the group lookup.
            for (permission in CheckPermission.shouldShowRequestPermissions(this.activity, requestedPermissions)) {
                try {
                    var permissionInfo = activity.packageManager.getPermissionInfo(permission, 0)
                    permissionInfo ?: continue
                    // A permission with no group, or whose group info is null, is skipped without
                    // logging.
                    val permissionGroup = permissionInfo.group?: continue
                    val group = activity.packageManager.getPermissionGroupInfo(permissionGroup, 0)
                    group ?: continue
                    val groupName = group.name

                    // Any group name outside these nine, such as a vendor-defined group, is
                    // ignored.
                    when (groupName) {
                        "android.permission-group.PHONE", "android.permission-group.STORAGE", "android.permission-group.CONTACTS",
                        "android.permission-group.MICROPHONE", "android.permission-group.LOCATION", "android.permission-group.CAMERA",
                        "android.permission-group.CALENDAR", "android.permission-group.SMS", "android.permission-group.SENSORS" ->
                            permissionList.add(groupName)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] $permission Exception : $e")
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("[CheckPermissionLayoutV2] $e")
        }

        // Removes duplicates through a HashSet. For example, READ_CALENDAR and WRITE_CALENDAR both
        // yield the CALENDAR group, and the list ends with one entry for it. The resulting order
        // follows the set's iteration order, not the order the permissions were found.
        val tempList = HashSet(permissionList)
        permissionList.clear()
        permissionList.addAll(tempList)
        // "Common" is only recorded when at least one group survived.
        if (permissionList.size > 0) {
            commonList.add("Common")
        }
    }

    /**
     * From API 29 the group comes from the fixed table rather than from the platform's permission
     * info, so only permissions in that table produce a group.
     */
    private fun checkPermissionGroupAndroidQ(context: Context) {
        permissionList = ArrayList()

        try {
            val pInfo = context.applicationContext.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = pInfo.requestedPermissions
            for (permission in CheckPermission.shouldShowRequestPermissions(this.activity, requestedPermissions)) {
                // For example, ACCESS_FINE_LOCATION maps to the LOCATION group, while an unlisted
                // permission such as INTERNET yields "" and is dropped by the blank check below.
                val groupName = getOldPermissionGroup(permission)
                if (!groupName.isBlank()) {
                    permissionList.add(groupName)
                }
            }

        } catch (e: Exception) {
            LoggerImpl.w(e.toString())
        }
        // Same de-duplication as the pre-Q path: one entry per group, in hash-set order.
        val tempList = HashSet(permissionList)
        permissionList.clear()
        permissionList.addAll(tempList)
        if (permissionList.size > 0) {
            // A fresh list ensures commonList holds exactly one "Common" entry.
            commonList = ArrayList()
            commonList.add("Common")
        }
    }

    // Maps a permission to its pre-Android Q permission group, or "" if it is not shown
    private fun getOldPermissionGroup(p: String): String {
        // Matching is by exact permission name. The three string literals are compared as they
        // stand, so a permission spelled differently falls through to "".
        when (p) {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS -> {
                return  Manifest.permission_group.CONTACTS
            }
            Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ACCEPT_HANDOVER, Manifest.permission.USE_SIP,
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE", "android.permission.ACCESS_UCE_OPTIONS_SERVICE" -> {
                return Manifest.permission_group.PHONE
            }
            Manifest.permission.RECORD_AUDIO -> {
                return  Manifest.permission_group.MICROPHONE
            }
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS, "android.permission.READ_CELL_BROADCASTS", Manifest.permission.SEND_SMS-> {
                return  Manifest.permission_group.SMS
            }
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> {
                return Manifest.permission_group.LOCATION
            }
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                return  Manifest.permission_group.STORAGE
            }
            // Fingerprint and biometric permissions are shown under the SENSORS group together
            // with BODY_SENSORS.
            Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC, Manifest.permission.BODY_SENSORS -> {
                return Manifest.permission_group.SENSORS
            }
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR -> {
                return Manifest.permission_group.CALENDAR
            }
            Manifest.permission.CAMERA -> {
                return Manifest.permission_group.CAMERA
            }
            else -> return ""
        }
    }

    /**
     * Views are looked up by name-based ids on every call, because onConfigurationChanged may have
     * replaced them. A row is created only when both the title and the description are non-blank.
     * CONTACTS has no case in getContentsStr, so a CONTACTS group gets no row.
     */
    private fun resetUI() {
        // Content
        permissionLayoutContentView = findViewById<View>(context.resources.getIdentifier("hive_permission_scroll_content_linear", "id", context.packageName)) as LinearLayout
        permissionLayoutButtonOK = findViewById<View>(context.resources.getIdentifier("hive_permission_dialog_main_button", "id", context.packageName)) as TextView
        // Tapping the OK button calls finish, which notifies the listener.
        permissionLayoutButtonOK!!.setTouchEffect {
            this.finish()
        }
        // Empties the rows from the previous call and forgets them, so repeated calls do not keep
        // old rows around.
        for (i in textViewArr) {
            i.removeAllViews()
        }
        textViewArr.clear()

        val size = permissionList.size
        // The size check guards the do-while, whose body always runs once; an empty list therefore
        // creates no rows.
        if (size > 0) {
            var index = 0
            do {
                // current is the position in permissionList. It is used both for the lookups and
                // for spotting the last entry, and it advances even when a group is skipped.
                val current = index++

                if (!getContentsStr(permissionList[current], 0).isBlank() && !getContentsStr(permissionList[current], 1).isBlank()) {
                    // Permission Content Title
                    val item = View.inflate(activity, context.resources.getIdentifier("hive_permission_content", "layout", context.packageName), null) as LinearLayout
                    val stringTextView = item.findViewById<TextView>(context.resources.getIdentifier("hive_permission_string_text_view", "id", context.packageName))
                    val title = getContentsStr(permissionList[current], 0)
                    val contents = getContentsStr(permissionList[current], 1)

                    // Dark title text for the light theme and white text otherwise.
                    val permissionTitleTextColor = if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) "#2d3137" else "#ffffff"

                    // Renders the title in bold in the theme color, with the description on the
                    // next line.
                    stringTextView.text = Html.fromHtml("<font face='sans-serif' color='$permissionTitleTextColor'> <b> $title </b></font> <br> $contents", Html.FROM_HTML_MODE_LEGACY)

                    // Zeroes the margins of the row built for the last list entry. If that last
                    // group is skipped for blank strings, no row gets this treatment.
                    if (current == size - 1) {
                        val stringTextViewLayoutParams = stringTextView.layoutParams  as LinearLayout.LayoutParams
                        stringTextViewLayoutParams.setMargins(0, 0, 0, 0)
                    }
                    textViewArr.add(item)
                    permissionLayoutContentView!!.addView(item)
                }
            } while (index < size)
        }

        // The message view is shown whenever the list is non-empty, even if every group was
        // skipped for lacking strings.
        if (size > 0) {
            val permissionLayoutMessageTextView = findViewById<TextView>(context.resources.getIdentifier("hive_permission_dialog_message", "id", context.packageName))
            permissionLayoutMessageTextView.visibility = View.VISIBLE
        }

        // The listener removes itself on the first layout pass and does nothing else.
        permissionLayoutButtonOK!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                permissionLayoutButtonOK!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * The id is resolved through the application context, but the string is read from the
     * Resources passed in, so the caller chooses the configuration or locale.
     */
    fun getTitleStr(res: Resources) : String {
        return res.getString(mContext.resources.getIdentifier("hive_permission_ui_title", "string", mContext.packageName))
    }

    /**
     * Returns the title for index 0 and the description for index 1; any other index throws
     * IndexOutOfBoundsException because the list always holds two items. Unknown groups, including
     * CONTACTS, give "" for both. Strings are read from the given Resources.
     */
    fun getContentsStr(res: Resources, groupName: String, index: Int) : String {
        val strArr = ArrayList<String>()

        val title : String
        val contents : String
        when (groupName) {
            Manifest.permission_group.MICROPHONE -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName))
                contents = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.PHONE -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName))
                contents = res.getString(mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CALENDAR -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName))
                contents = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CAMERA -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName))
                contents = res.getString(mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.LOCATION -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName))
                contents = res.getString(mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.STORAGE -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName))
                contents = res.getString(mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SMS -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName))
                contents = res.getString(mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SENSORS -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName))
                contents = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName))
            }
            else -> {
                title = ""
                contents = ""
            }
        }

        strArr.add(title)
        strArr.add(contents)

        return strArr[index]
    }

    /**
     * Same lookup as the overload above, but the strings are read through the activity, so they
     * follow its current configuration; resetUI uses this version.
     */
    fun getContentsStr(groupName: String, index: Int) : String {
        val strArr = ArrayList<String>()

        val title : String
        val contents : String
        when (groupName) {
            Manifest.permission_group.CAMERA -> {
                title = activity.getString(mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName))
                contents = activity.getString(mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.MICROPHONE -> {
                title = activity.getString(mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName))
                contents = activity.getString(mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.PHONE -> {
                title = activity.getString(mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName))
                contents = activity.getString(mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CALENDAR -> {
                title = activity.getString(mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName))
                contents = activity.getString(mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.LOCATION -> {
                title = activity.getString(mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName))
                contents = activity.getString(mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.STORAGE -> {
                title = activity.getString(mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName))
                contents = activity.getString(mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SMS -> {
                title = activity.getString(mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName))
                contents = activity.getString(mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SENSORS -> {
                title = activity.getString(mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName))
                contents = activity.getString(mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName))
            }
            else -> {
                title = ""
                contents = ""
            }
        }

        strArr.add(title)
        strArr.add(contents)

        return strArr[index]
    }

    /**
     * Only the exact name "Common" has text. Index 0 is the title, index 1 the description, and
     * any other name gives "".
     */
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int) : String {
        val strArr = ArrayList<String>()
        val title : String
        val contents : String
        when (commonName) {
            "Common" -> {
                title = res.getString(context.resources.getIdentifier("hive_permission_common_title", "string", context.packageName))
                contents = res.getString(context.resources.getIdentifier("hive_permission_common_desc", "string", context.packageName))
            }
            else -> {
                title = ""
                contents = ""
            }
        }
        strArr.add(title)
        strArr.add(contents)

        return strArr[index]
    }

    /**
     * Activity-based twin of the Resources overload above, with the same index rule and the same
     * "" result for unknown names.
     */
    fun getCommonContentsStr(commonName: String, index: Int) : String {
        val strArr = ArrayList<String>()
        val title : String
        val contents : String

        when (commonName) {
            "Common" -> {
                title = activity.getString(context.resources.getIdentifier("hive_permission_common_title", "string", context.packageName))
                contents = activity.getString(context.resources.getIdentifier("hive_permission_common_desc", "string", context.packageName))
            }
            else -> {
                title = ""
                contents = ""
            }
        }

        strArr.add(title)
        strArr.add(contents)

        return strArr[index]
    }

    /**
     * Maps a group name, or "Common", to its category. CALENDAR, SMS, SENSORS, any other name and
     * null all fall through to Other.
     */
    fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
        if (permissionName != null) {
            when (permissionName) {
                "android.permission-group.CONTACTS" -> return Permission.PermissionCategory.Contacts
                "android.permission-group.LOCATION" -> return Permission.PermissionCategory.Location
                "android.permission-group.MICROPHONE" -> return Permission.PermissionCategory.Microphone
                "android.permission-group.CAMERA" -> return Permission.PermissionCategory.Camera
                "android.permission-group.STORAGE" -> return Permission.PermissionCategory.Storage
                "android.permission-group.PHONE" -> return Permission.PermissionCategory.Phone
                "Common" -> return Permission.PermissionCategory.Common
            }
        }

        return Permission.PermissionCategory.Other
    }}
