/*
 * Builds localized permission-explanation data for a permission UI and delivers it to callers
 * through a listener. getPermissionViewData applies a requested locale to a context made from the
 * most recent activity, asks CheckPermissionLayoutV2 for a title and description per permission
 * group plus a shared "Common" entry, and keeps only entries that have text.
 * requestPermissionViewData blocks overlapping calls with an in-progress flag, then either reports
 * a skip result or builds the same kind of data from the layout helper's own permission and common
 * lists. Both flags live on the object, so every caller in the process shares them.
 */
package com.galvivo.permission

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import java.util.Locale

internal object PermissionImpl {
    private val TAG = "Permission"
    /**
     * Set on entry to requestPermissionViewData and cleared on each completion path before the
     * listener runs; while it is true, further calls get an IN_PROGRESS result instead of doing
     * work.
     */
    private var isInProgressRequestPermissionViewData = false
    /**
     * Becomes true on the first accepted request or once the stored shown-property is non-empty;
     * nothing in this object sets it back to false.
     */
    private var hasCalledRequestPermissionViewData = false

    fun getPermissionViewData(
        language: Configuration.HIVELanguage
    ) : Permission.PermissionViewData
    {
        var activity= HiveActivity.getRecentActivity()

        var conf = activity.resources.configuration

        // Chinese variants map to the predefined locales, every other code is used as a language tag
        when (language.value) {
            "zh-hans" -> conf.setLocale(Locale.SIMPLIFIED_CHINESE)
            "zh-hant" -> conf.setLocale(Locale.TRADITIONAL_CHINESE)
            else -> conf.setLocale(Locale(language.value))
        }
        // The new context's resources resolve strings for the chosen locale, and every lookup
        // below goes through localizedResources, so the text follows the argument rather than the
        // device language; for example "ko" becomes Locale("ko"), while "zh-hans" uses
        // SIMPLIFIED_CHINESE.
        val localizedContext = activity.createConfigurationContext(conf)
        var localizedResources = localizedContext.getResources()
        // Each of these nine groups is queried; a group whose strings resolve empty is dropped at
        // the check below.
        var permissionWithCommonList = arrayListOf<String>(
                // Permission Group
                "android.permission-group.PHONE", "android.permission-group.STORAGE",
                "android.permission-group.CONTACTS", "android.permission-group.MICROPHONE",
                "android.permission-group.LOCATION", "android.permission-group.CAMERA",
                "android.permission-group.SMS", "android.permission-group.CALENDAR",
                "android.permission-group.SENSORS"
        )
        var commonPermissionList = arrayListOf<String>(
                "Common"
        )
        
        val v2 = CheckPermissionLayoutV2(activity)
        val permissionViewTitle = v2.getTitleStr(localizedResources)
        val permissionViewDatas = ArrayList<Permission.PermissionViewUnitData>()
        for (permission in permissionWithCommonList) {
            // The last argument picks the string: 0 is used for the title and 1 for the
            // description, here and in the common lookups.
            val title = v2.getContentsStr(localizedResources, permission, 0)
            val desc = v2.getContentsStr(localizedResources, permission, 1)
            val key = v2.getPermissionViewCategory(permission)
            // An entry needs both a title and a description to be shown.
            if (title.isNotEmpty() && desc.isNotEmpty()) {
                permissionViewDatas.add(
                    Permission.PermissionViewUnitData(title, desc, permission, key)
                )
            }
        }

        val commonViewDatas = ArrayList<Permission.PermissionViewUnitData>()

        // Common entries are produced only when at least one group entry exists; with none, the
        // caller gets an empty title and two empty lists.
        if (permissionViewDatas.size > 0) {
            for (permission in commonPermissionList) {
                val commonTitle = v2.getCommonContentsStr(localizedResources, permission, 0)
                val commonDesc = v2.getCommonContentsStr(localizedResources, permission, 1)
                val key = v2.getPermissionViewCategory(permission)
                // Unlike group entries, a common entry needs only a description, so its title may
                // be empty.
                if (commonDesc.isNotEmpty()) {
                    commonViewDatas.add(
                        Permission.PermissionViewUnitData(
                            commonTitle,
                            commonDesc,
                            permission,
                            key
                        )
                    )
                }
            }

            return Permission.PermissionViewData(
                permissionViewTitle,
                permissionViewDatas,
                commonViewDatas
            )
        } else {
            return Permission.PermissionViewData("", arrayListOf(), arrayListOf())
        }
    }

    /**
     * Combines the in-memory flag with a stored property: any non-empty value for
     * PERMISSION_VIEW_DATA_SHOWN latches the flag to true.
     */
    fun hasCalledRequestPermissionViewData(): Boolean {
        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN))) {
            hasCalledRequestPermissionViewData = true
        }
        return hasCalledRequestPermissionViewData
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener?) {
        // Name of the calling method, two frames up, used as the tag in the callback log of the
        // in-progress path.
        val tag = LoggerImpl.getCallMethodName(2)

        // A second call during a running request gets its error posted to the main looper, so that
        // listener is called later, whereas every other path calls the listener synchronously on
        // the caller's thread; the flag is left untouched so the running request is unaffected.
        if (isInProgressRequestPermissionViewData) {
            val handler = Handler(Looper.getMainLooper())

            handler.post {
                val errMsg = "requestPermissionViewData is already in progress!"
                LoggerImpl.e(Permission.TAG, errMsg)
                val result =
                    ResultAPI(
                        ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                        errMsg
                    )
                LoggerImpl.apiCallbackLog(Permission.TAG, tag, result.toString())
                listener?.onPermissionViewData(result, null)
            }

            return
        }
        isInProgressRequestPermissionViewData = true
        hasCalledRequestPermissionViewData = true

        // Already checked means the view is skipped at the end; otherwise it is built only when at
        // least one permission is currently denied and the layout helper returns a non-empty list.
        val checked = CheckPermission.isChecked()
        LoggerImpl.i(TAG, "requestPermissionViewData : ")

        if(!checked) {
            // Uses the application context from com.galvivo.Configuration, which is a different
            // class from the imported hivecore Configuration.
            if (CheckPermission.getDeniedPermissionList(com.galvivo.Configuration.context).isNotEmpty()) {
                var activity= HiveActivity.getRecentActivity()
                val v2 = CheckPermissionLayoutV2(activity)
                var permissionList = v2.getPermissionList()

                if (!permissionList.isEmpty()) {
                    val permissionViewDatas = ArrayList<Permission.PermissionViewUnitData>()

                    for (permission in permissionList) {
                        // These overloads take no Resources argument, and entries are added
                        // without the empty-string check used in getPermissionViewData.
                        val permissionTitle = v2.getContentsStr(permission, 0)
                        val permissionDesc = v2.getContentsStr(permission, 1)
                        val permissionTag = v2.getPermissionViewCategory(permission)
                        permissionViewDatas.add(
                                Permission.PermissionViewUnitData(
                                        permissionTitle,
                                        permissionDesc,
                                        permission,
                                        permissionTag
                                )
                        )
                    }
                    val commonList = v2.getCommonList()
                    val commonViewDatas = ArrayList<Permission.PermissionViewUnitData>()
                    for (permission in commonList) {

                        val commonTitle = v2.getCommonContentsStr(permission, 0)
                        val commonDesc = v2.getCommonContentsStr(permission, 1)
                        val commonTag = v2.getPermissionViewCategory(permission)
                        commonViewDatas.add(
                                Permission.PermissionViewUnitData(
                                        commonTitle,
                                        commonDesc,
                                        permission,
                                        commonTag
                                )
                        )
                    }

                    // The title string is found by name at runtime and upper-cased with Locale.US,
                    // so the casing does not follow locale-specific rules such as the Turkish
                    // dotted i.
                    val permissionViewTitle = activity.getString(activity.resources.getIdentifier("hive_permission_ui_title", "string", activity.packageName)).uppercase(
                            Locale.US
                    )

                    var PermissionViewData =  Permission.PermissionViewData(permissionViewTitle, permissionViewDatas, commonViewDatas)
                    // Clearing the flag before the callback lets the listener start a new request
                    // from inside onPermissionViewData.
                    isInProgressRequestPermissionViewData = false

                    listener?.onPermissionViewData(
                            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success),
                            PermissionViewData
                    )
                }
                else {
                    LoggerImpl.i(TAG, "requestPermissionViewData : ")
                    isInProgressRequestPermissionViewData = false

                    listener?.onPermissionViewData(
                            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView),
                            null
                    )

                }
            } else {
                LoggerImpl.i(TAG, "requestPermissionViewData : ")
                isInProgressRequestPermissionViewData = false

                listener?.onPermissionViewData(
                        ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView),
                        null
                )

            }
        } else {
            // Already checked: succeed with the skip code and no data, like the no-denied and
            // empty-list paths.
            isInProgressRequestPermissionViewData = false

            listener?.onPermissionViewData(
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView),
                    null
            )
        }
    }
}
