// Stand-in for androidx.activity's ComponentActivity: an Activity that owns a lifecycle (moved
// along by the activity's own callbacks) and a back-press dispatcher.
package androidx.activity;

import android.app.Activity;
import android.os.Bundle;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.ArrayList;

public class ComponentActivity extends Activity implements LifecycleOwner {
    private final ActivityLifecycle lifecycle = new ActivityLifecycle();
    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> ComponentActivity.super.onBackPressed());

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.move(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.move(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.move(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.move(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.move(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.move(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    private final class ActivityLifecycle extends Lifecycle {
        private final ArrayList<LifecycleObserver> observers = new ArrayList<>();
        private State state = State.INITIALIZED;

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void move(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver o : new ArrayList<>(observers)) {
                if (o instanceof LifecycleEventObserver) {
                    ((LifecycleEventObserver) o).onStateChanged(ComponentActivity.this, event);
                } else if (o instanceof DefaultLifecycleObserver) {
                    DefaultLifecycleObserver d = (DefaultLifecycleObserver) o;
                    switch (event) {
                        case ON_CREATE: d.onCreate(ComponentActivity.this); break;
                        case ON_START: d.onStart(ComponentActivity.this); break;
                        case ON_RESUME: d.onResume(ComponentActivity.this); break;
                        case ON_PAUSE: d.onPause(ComponentActivity.this); break;
                        case ON_STOP: d.onStop(ComponentActivity.this); break;
                        case ON_DESTROY: d.onDestroy(ComponentActivity.this); break;
                        default: break;
                    }
                }
            }
        }
    }
}
