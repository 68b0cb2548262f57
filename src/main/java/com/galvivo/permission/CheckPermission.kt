/*
 * Tracks which runtime permissions the login flow asks for and reduces their grant state to a
 * numeric case that selects the toast text shown with the permission dialog. PERMISSIONS starts
 * with the phone-number permission and may gain one storage permission through
 * setEnableRequestStoragePermission, so calls made after that see both entries.
 * getCheckPermissionCase folds over the list to count denials and note whether any denied entry
 * has no rationale to show; getToastMsg maps that case to a string resource. Requests go either
 * through UserAgreeDialog via an action intent, or straight to PlatformHelperImpl, whose callback
 * is forwarded to the listener given to setListener. A stored property marks that the check has
 * run, which changes how shouldShowRequestPermissions filters.
 */
package com.galvivo.permission

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.base.Property
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.ui.Resource
import java.util.ArrayList
import lib.util.startActivity

@TargetApi(Build.VERSION_CODES.M)
internal object CheckPermission {

    /**
     * Set as the action on the intent that requestPermission uses to open UserAgreeDialog.
     */
    val CHECK_PERMISSION_ACTION = "com.galvivo.auth.CHECK_PERMISSION"
    val CHECK_PERMISSION_REQUEST_CODE = 29512

    val SETTING_ACTION_REQUEST_CODE = 31112

    /**
     * Order matters: index 0 is the phone permission and index 1, once added, the storage one;
     * getCheckPermissionCase chooses its case from these indices.
     */
    private val PERMISSIONS = ArrayList<String>()
    internal var listener: OnAuthCheckPermissionListener? = null
    /**
     * Keeps the storage permission from being added more than once when
     * setEnableRequestStoragePermission is called repeatedly.
     */
    private var isEnableRequestStoragePermission = false

    interface OnAuthCheckPermissionListener {
        fun onAuthCheckPermissionListener()
    }

    interface RequestHivePermissionListener {
        fun onCompleteCheckPermission(lastNotGrantedCase: Int)
    }

    init {
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] create")
        // READ_PHONE_NUMBERS exists from API 26 (O); older releases fall back to READ_PHONE_STATE.
        PERMISSIONS.add(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Manifest.permission.READ_PHONE_NUMBERS
            } else Manifest.permission.READ_PHONE_STATE
        )
    }

    /**
     * 전화번호 권한 이외에 필요한 권한이 있다면 추가한다.
     */
    fun setEnableRequestStoragePermission() {
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] setEnableRequestStoragePermission")
        if (!isEnableRequestStoragePermission) {
            // API 29 (Q) and up add READ_EXTERNAL_STORAGE, earlier releases
            // WRITE_EXTERNAL_STORAGE.
            PERMISSIONS.add(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Manifest.permission.READ_EXTERNAL_STORAGE
                } else Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            LoggerImpl.d(
                Auth.TAG,
                "[AuthCheckPermission] storage and Permission List : " + PERMISSIONS.toString()
            )
        }
        isEnableRequestStoragePermission = true
    }

    fun osPermissionRequestedWhileSetup() {
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] os permission is requested while setup")
    }

    /**
     * Returns false regardless of calls; osPermissionRequestedWhileSetup only logs and stores
     * nothing.
     */
    fun isOSpermissionRequestedWhileSetup(): Boolean {
        return false
    }

    fun getCheckPermissionCase(activity: Activity): Int {
        PERMISSIONS.forEach {
            LoggerImpl.d(
                Auth.TAG,
                "[AuthCheckPermission] getCheckPermissionCase PERMISSIONS: $it"
            )
        }
        // (거부된 권한 수의 음수, 설정 화면 이동 필요 여부, 마지막으로 거부된 권한 인덱스)
        val permissionStatusSum = PERMISSIONS.indices.fold(0 to false to 0) { acc, i ->
            if (activity.checkSelfPermission(PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED) {
                // A granted permission leaves all three parts of the accumulator unchanged.
                acc.first.first + 0 to acc.first.second to acc.second
            } else {
                // Each denial lowers the count by one and records i, so after the fold the index
                // is that of the last denied permission in list order.
                val result = acc.first.first - 1 to acc.first.second to i
                // A denied permission with no rationale to show counts as needing the settings
                // screen; once set, the flag stays true for the rest of the fold.
                if (!activity.shouldShowRequestPermissionRationale(PERMISSIONS[i])) {
                    LoggerImpl.d(
                        Auth.TAG,
                        "[AuthCheckPermission] selectCheckPermissionCase - isRequireSetting: " + PERMISSIONS[i]
                    )
                    result.first.first to true to result.second
                } else {
                    result
                }
            }
        }
        val permissionStatus = permissionStatusSum.first.first
        val isRequireSetting = permissionStatusSum.first.second
        val lastNotGrantedIndex = permissionStatusSum.second

        // Exactly one denial chooses by which permission: index 0 gives 3 or 4, index 1 gives 5 or
        // 6, the higher number when settings are needed. Example: phone granted, storage denied
        // with no rationale gives count -1, index 1, flag true, so 6.
        val result = if (permissionStatus == -1) {
            if (lastNotGrantedIndex == 0) {
                if (!isRequireSetting) {
                    3
                } else {
                    4
                }
            } else if (lastNotGrantedIndex == 1) {
                if (!isRequireSetting) {
                    5
                } else {
                    6
                }
            } else {
                if (!isRequireSetting) {
                    1
                } else {
                    2
                }
            }
        } else if (permissionStatus == 0) {
            0
        } else {
            // Two or more denials (count below -1) give 1, or 2 when any denied permission needs
            // the settings screen.
            if (!isRequireSetting) {
                1
            } else {
                2
            }
        }
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] selectCheckPermissionCase : $result")
        return result
    }

    fun requestPermission(context: Context) {
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] requestPermission.")
        // Posted to the main looper so the dialog activity is started on the main thread,
        // whichever thread calls this.
        Handler(context.mainLooper).post {
            startActivity(
                context,
                Intent(context, UserAgreeDialog::class.java).setAction(CHECK_PERMISSION_ACTION)
            )
        }
    }

    /**
     * 권한 설명 팝업 없이 거부된 권한을 바로 요청한다.
     */
    fun requestPermissionWithoutPermissionDescription(context: Context) {
        LoggerImpl.d(
            Auth.TAG,
            "[AuthCheckPermission] requestPermissionWithoutPermissionDescription."
        )
        // Only currently denied permissions are requested; the callback ignores the granted and
        // denied lists and just notifies the listener, if one is set.
        PlatformHelperImpl.requestUserPermissions(
            ArrayList<String>(getDeniedPermissionList(context).toList()),
            object : PlatformHelper.RequestUserPermissionsListener {
                override fun onRequestUserPermissions(
                    result: ResultAPI,
                    granted: List<String>,
                    denied: List<String>
                ) {
                    getListener()?.onAuthCheckPermissionListener()
                }
            }
        )
    }

    fun checked() {
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] checked")
        // Stores the flag that shouldShowRequestPermissions reads back to decide whether the
        // rationale state filters the result.
        Property.INSTANCE.setValue(
            AuthKeys.IS_CHECKED_PERMISSION,
            "true"
        )
        Property.INSTANCE.writeProperties()
    }

    fun isChecked(): Boolean {
        // True when no permission survives the filter below; relies on the most recent activity
        // held by HiveActivity.
        val shouldRequestPermissions =
            shouldShowRequestPermissions(HiveActivity.recentActivity, PERMISSIONS.toTypedArray())
        return shouldRequestPermissions.isEmpty()
    }

    /*
    * 최초 설치 후 미동의 상태, 허용하지 않습니다를 통해 한번도 권한 팝업이 노출된 적이 없는 유저일 경우, shouldShowRequestPermissionRationale == false
    * 수동으로 거부한 경우(허용하지 않습니다 선택), shouldShowRequestPermissionRationale == true
    * 시스템 다시 묻음 선택한 경우, shouldShowRequestPermissionRationale == false
    * 위 케이스를 바탕으로 미허용 동의 상태와 거부 상태를 구분할 수 있습니다.
    */
    fun shouldShowRequestPermissions(
        activity: Activity,
        permissions: Array<out String>
    ): Array<String> {
        val isChecked = TextUtils.equals(
            "true",
            Property.INSTANCE.getValue(
                AuthKeys.IS_CHECKED_PERMISSION
            )
        )
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] isChecked: $isChecked")
        var shouldShowRequestPermissionRationale: Boolean
        val notGrantedPermissionList = ArrayList<String>()
        permissions.forEach {
            try {
                // Before the flag is stored, every denied permission is returned; afterwards only
                // denied ones that still have a rationale to show, so ones needing the settings
                // screen drop out.
                shouldShowRequestPermissionRationale = if (isChecked) {
                    activity.shouldShowRequestPermissionRationale(it).also { value ->
                        LoggerImpl.d(
                            Auth.TAG,
                            "[AuthCheckPermission] isChecked: Show a rationale? $value ($it)"
                        )
                    }
                } else true

                if (shouldShowRequestPermissionRationale &&
                    activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                ) {
                    notGrantedPermissionList.add(it)
                }
            } catch (ex: Exception) {
                // An exception for one permission skips only that permission, which is then left
                // out of the result.
                LoggerImpl.w(
                    Auth.TAG,
                    "[AuthCheckPermission] isChecked ignore exception: $ex ($it)"
                )
            }
        }
        return notGrantedPermissionList.toTypedArray()
    }

    fun getDeniedPermissionList(context: Context): Array<String> {
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] checkPermission")
        // Keeps PERMISSIONS order, so a returned array lists phone before storage.
        return PERMISSIONS.filter {
            if (context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] $it permission denied.")
                return@filter true
            } else {
                LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] $it permission granted.")
                return@filter false
            }
        }.toTypedArray()
    }

    /**
     * 권한 케이스에 따른 토스트 메시지 반환
     */
    fun getToastMsg(activity: Activity): String? {
        val permissionCase = getCheckPermissionCase(activity)
        // Cases 3/4 (only phone denied) and 5/6 (only storage denied) get their own messages; 0, 1
        // and 2 share request1.
        val id = when (permissionCase) {
            3, 4 -> "hive_permission_request4"
            5, 6 -> "hive_permission_request7"
            else -> "hive_permission_request1"
        }
        val toastMessage = Resource.getString(id)
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] getToastMsg : " + toastMessage)

        return toastMessage
    }

    /**
     * 권한 케이스에 따른 화살표 배너 메시지 반환
     */
    fun getFlipperText(context: Context): Array<String> {
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] getFlipperText")
        // Three banner pages; each slot is overwritten in the loop below.
        val flippers = arrayOf("", "", "")

        val text11 = Resource.getString("hive_permission_request13")
        val text12 = Resource.getString("hive_permission_request14")
        val text13 = Resource.getString("hive_permission_request17")

        val text21 = Resource.getString("hive_permission_request15")
        val text22 = Resource.getString("hive_permission_request16")

        val text31 = Resource.getString("hive_permission_skip")

        flippers.indices.forEach {
            when (it) {
                // Pages 0 and 1 each join two lines, a blank line and text13.
                0 -> flippers[0] = """$text11
$text12

$text13"""
                1 -> flippers[1] = """$text21
$text22

$text13"""
                // Page 2 is the skip label, falling back to "SKIP" when the resource lookup
                // returns null.
                2 -> flippers[2] = text31 ?: "SKIP"
            }
        }

        return flippers
    }

    fun getListener(): OnAuthCheckPermissionListener? = listener

    /**
     * Replaces any earlier listener; it is called when the request started by
     * requestPermissionWithoutPermissionDescription completes.
     */
    fun setListener(listener: OnAuthCheckPermissionListener) {
        LoggerImpl.d(Auth.TAG, "[AuthCheckPermission] setParam")
        this.listener = listener
    }
}
