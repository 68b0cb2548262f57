// Stand-in for the VK SDK (short name kept as the provider names it), called members only: the
// app's certificate fingerprints, as VK asks them to be registered.
package m.j.a.j;

import android.content.Context;

public final class a {
    private a() {
    }

    /**
     * No certificate is read, unlike VK's fingerprint helper.
     */
    public static String[] b(Context context, String packageName) {
        return new String[]{"stand-in:" + packageName};
    }
}
