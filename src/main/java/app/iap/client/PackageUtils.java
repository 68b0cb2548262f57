package app.iap.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public final class PackageUtils {
    public static final String TAG = "c";

    /**
     * @param content context.
     * @param pkgName pkgName.
     * @param flags flags.
     * @return pkg info.
     */
    public static PackageInfo getPackageInfo(Context content, String pkgName, int flags) {
        // Null or empty names return null without querying the package manager.
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }

        PackageInfo pkgInfo = null;
        PackageManager pkgManager = content.getPackageManager();
        // Any failure, including a package that is not installed, is logged and returns null.
        try {
            pkgInfo = pkgManager.getPackageInfo(pkgName, flags);
        } catch (Exception ex) {
            if (LogUtils.isLoggable(Log.ERROR)) {
                Log.e(TAG, "getPackageInfo", ex);
            }
        }
        return pkgInfo;
    }

    /**
     * @param context context.
     * @param pkgName pkgName.
     * @param versionCode verCode.
     * @return package install status.
     */
    public static InstallStatus getInstallStatus(Context context, String pkgName, long versionCode) {
        PackageInfo pkgInfo = getPackageInfo(context, pkgName, PackageManager.GET_META_DATA);
        if (pkgInfo != null) {
            // The int versionCode is widened to long for the comparison, and an equal version
            // counts as installed.
            return pkgInfo.versionCode >= versionCode ? InstallStatus.INSTALLED : InstallStatus.NEED_UPDATE;
        } else {
            return InstallStatus.NOT_INSTALLED;
        }
    }

    /**
     * @param context context.
     * @param pkgName pkgName.
     * @param versionCode verCode.
     * @return isInstalled bool.
     */
    public static boolean isInstalled(Context context, String pkgName, long versionCode) {
        InstallStatus status = getInstallStatus(context, pkgName, versionCode);
        return status == InstallStatus.INSTALLED;
    }

    /**
     * enum install status.
     */
    public enum InstallStatus {
        INSTALLED,
        NOT_INSTALLED,
        NEED_UPDATE;

        InstallStatus() {
        }
    }

    /**
     * @param activity activity.
     * @param pkgId gaa id.
     * @throws IapException iap err.
     */
    public static void openStoreDetail(Activity activity, String pkgId) throws IapException {
        if (TextUtils.isEmpty(pkgId)) {
            throw new IapException(1003);
        } else {
            // The id is appended as the last path segment of the store deep link.
            Uri uri = Uri.parse("gaa://common/product/download_seedapp/" + pkgId);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.addFlags(268435456);
            // startActivity throws ActivityNotFoundException if nothing handles this URI.
            activity.startActivity(intent);
        }
    }
}
