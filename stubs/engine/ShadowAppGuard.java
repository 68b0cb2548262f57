// Stand-in for the native game engine (not in the tree) under Robolectric: the app guard's native
// methods. The service's native action is recorded (lastAction) and answers 0; dispatch does
// nothing.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowAppGuard {
    public static volatile int lastAction = -1;

    @Implements(className = "com.callebex.security.Service.AppGuardService", isInAndroidSdk = false)
    public static class ShadowAppGuardService {
        @Implementation
        protected int IiiiIIiIIi(int aAction) {
            lastAction = aAction;
            return 0;
        }
    }

    @Implements(className = "com.callebex.security.Service.AppGuardServiceCaller", isInAndroidSdk = false)
    public static class ShadowAppGuardServiceCaller {
        @Implementation
        protected static void IiiIiIiiIi(int aWhat, int aArgs, int aXorKey) {}
    }
}
