// Stand-in for the native game engine (not in the tree) under Robolectric: the plugins' responses
// that reach the engine are kept in order as {target, json}.
package engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galvivo.plugin.HivePluginCpp", isInAndroidSdk = false)
public class ShadowHivePluginCpp {
    public static final List<String[]> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeCallEngine(String target, String json) {
        calls.add(new String[] { target, json });
    }
}
