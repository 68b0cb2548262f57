// Stand-in for the native game engine (not in the tree) under Robolectric: NativeActivity's
// native-code load. onCreate loads no library; it only hands the activity to the engine's
// stand-in, as loadNativeCode hands it to the engine.
package engine;

import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    static NativeActivity activity;

    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        activity = realActivity;
    }
}
