// Stand-in for the native game engine (not in the tree) under Robolectric: BaseNDKHelper's native
// methods do nothing and answer false.
package engine;

import com.base.helper.BaseNDKHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BaseNDKHelper.class, isInAndroidSdk = false)
public class ShadowBaseNDKHelper {
    @Implementation
    protected static void BaseSetSessionPlatform(int n, String manufacturer, String product, String deviceName, String model) {}

    @Implementation
    protected static boolean BaseNDKonBackPressed() { return false; }

    @Implementation
    protected static void BaseNDKonStop() {}
}
