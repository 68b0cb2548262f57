/*
 * Lets callers request explanatory data about permissions, with the result returned through
 * PermissionViewDataListener, and defines the model types that hold that data. The request goes to
 * PermissionImpl between a call log and a return log. PermissionViewData groups a summary text
 * with two lists of per-permission units, and its toString renders them as plain text.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

import java.util.ArrayList

object Permission {
    /**
     * Simple class name, "Permission", used as the tag for the API call and return logs.
     */
    val TAG = Permission::class.java.simpleName

    interface PermissionViewDataListener {
        fun onPermissionViewData(result: ResultAPI, permissionViewData: PermissionViewData?)
    }

    enum class PermissionCategory(val id: Int) {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        /**
         * Other's id lies outside the consecutive range 1 to 9 used by the other categories.
         */
        Other(99999);
    }

    class PermissionViewUnitData (var title: String, var contents: String, var nativePermissionName:String, var permissionCategory: PermissionCategory)

    class PermissionViewData (var contents: String, var permissions: ArrayList<PermissionViewUnitData>, var commons: ArrayList<PermissionViewUnitData>) {
        /**
         * Output is a header, then the contents line, then four lines per unit: title, contents,
         * native name and category enum name. Units from permissions come first and units from
         * commons after, and each unit is preceded by a blank line. If both lists are empty, only
         * the header and contents appear.
         */
        override fun toString(): String {
            val sb = StringBuilder()

            sb.append("\n==== PermissionViewData ====\n")
            sb.append("\n")
            sb.append(contents).append("\n")

            for (unit in permissions) {
                sb.append("\n").append(unit.title).append("\n")
                sb.append(unit.contents).append("\n")
                sb.append(unit.nativePermissionName).append("\n")
                sb.append(unit.permissionCategory).append("\n")
            }

            for (unit in commons) {
                sb.append("\n").append(unit.title).append("\n")
                sb.append(unit.contents).append("\n")
                sb.append(unit.nativePermissionName).append("\n")
                sb.append(unit.permissionCategory).append("\n")
            }

            return sb.toString()
        }
    }

    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        // Only the listener's toString is logged here, not any permission data.
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        // Results arrive only through the listener. This method returns nothing, and its return
        // log carries an empty message.
        PermissionImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
