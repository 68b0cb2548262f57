/*
 * Reports whether a given Android permission is granted to the current Binder caller, using the
 * context captured at startup. Any exception is logged as a warning and treated as not granted.
 */
package app.hive;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.prilerex.hivecore.HiveCoreInitProvider;
import com.prilerex.hivecore.Logger;

public final class PermissionChecker {

    public final static PermissionChecker instance = new PermissionChecker();

    public static String userAgent;
    public static String packageLabel;

    public static boolean isPermissionGranted(String permission) {
        try {
            Context context = HiveCoreInitProvider.Companion.getInitContext();
            // The package name is passed only when the caller is this same process; for another
            // process it is null, and the check relies on pid and uid.
            String packageName = Binder.getCallingPid() == android.os.Process.myPid()
                    ? context.getPackageName() : null;
            return androidx.core.content.PermissionChecker.checkPermission(context, permission, Binder.getCallingPid(),
                    Binder.getCallingUid(), packageName) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Logger.INSTANCE.logHiveCore("[Platform] isGrantedPermission() Exception : " + e
                    , Logger.LogType.Warning);
        }
        return false;
    }

}
