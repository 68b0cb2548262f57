// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): the activity the store shows
// its screens in; the project's dialog listeners finish it.
package com.gaa.sdk.iap;

import android.app.Activity;

public class ProxyActivity extends Activity {
}
