// Stand-in for androidx.appcompat's AppCompatActivity: a FragmentActivity (fragment manager,
// back-press dispatcher, lifecycle) with no action bar of its own.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
