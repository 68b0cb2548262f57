// Stand-in for the native game engine (not in the tree) under Robolectric: the activity's native
// methods do nothing and answer false or 0. At onCreate the engine's Java-side start runs:
// BaseNDKHelper is created and initialised, then the activity's setupBaseNDKHelper() is called by
// name, as the engine calls it.
package engine;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.base.helper.BaseNDKHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = ShadowHydraAndroidActivity.ACTIVITY, isInAndroidSdk = false)
public class ShadowHydraAndroidActivity extends ShadowNativeActivity {
    static final String ACTIVITY = "com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal.HydraAndroidActivity";

    @Implementation
    protected static void SMSAndroidInit(String pkgName, AssetManager assets, int cores, String versionStr, String languageCode) {}

    @Implementation
    protected static void SMSAndroidonCreate(Bundle savedInstanceState) throws Exception {
        BaseNDKHelper helper = new BaseNDKHelper();
        BaseNDKHelper.initHelperJava("### Hydra ###", false);
        BaseNDKHelper.setAppContext(ShadowNativeActivity.activity.getApplicationContext());
        helper.initHelper(ShadowNativeActivity.activity);
        Class.forName(ACTIVITY).getMethod("setupBaseNDKHelper").invoke(null);
    }

    @Implementation protected static void SMSAndroidHasFocus(boolean hasFocus) {}
    @Implementation protected static void SMSAndroidStop() {}
    @Implementation protected static void SMSAndroidShutDown() {}
    @Implementation protected static void SMSAndroidMute(boolean mute) {}
    @Implementation protected static void SMSAndroidonStart() {}
    @Implementation protected static void SMSAndroidonResume() {}
    @Implementation protected static void SMSAndroidonPause() {}
    @Implementation protected static void SMSAndroidonRestart() {}
    @Implementation protected static void SMSAndroidonRestoreInstanceState(Bundle savedInstanceState) {}
    @Implementation protected static void SMSAndroidonSaveInstanceState(Bundle savedInstanceState) {}
    @Implementation protected static void SMSAndroidsurfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
    @Implementation protected static void SMSAndroidsurfaceRedrawNeeded(SurfaceHolder holder) {}
    @Implementation protected static boolean SMSAndroidOnKeyDown(int keyCode, String str) { return false; }
    @Implementation protected static boolean SMSAndroidOnKeyUp(int keyCode) { return false; }
    @Implementation protected static void SMSAndroidonLowMemory() {}
    @Implementation protected static void SMSAndroidonActivityResult(int requestCode, int resultCode, Intent data) {}
    @Implementation protected static int SMSAndroidGetOpenGLESVersion() { return 0; }
    @Implementation protected static int SMSAndroidGetMSAASamples() { return 0; }
}
