// Stand-in for androidx.core's PermissionChecker (no reachable registry serves androidx.core):
// the called member only, answering from the platform's own permission check.
package androidx.core.content;

import android.content.Context;

public final class PermissionChecker {
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = -1;

    private PermissionChecker() {
    }

    public static int checkPermission(Context context, String permission, int pid, int uid, String packageName) {
        return context.checkPermission(permission, pid, uid) == android.content.pm.PackageManager.PERMISSION_GRANTED
                ? PERMISSION_GRANTED : PERMISSION_DENIED;
    }
}
