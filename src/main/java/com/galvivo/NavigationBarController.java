/*
 * Keeps an app view's system navigation and status bars hidden, and hides them again one second
 * after the system reveals them. create(view) must be called first, since it is the only place
 * currentView is set and the handler, runnable and visibility listener are built. Init installs a
 * listener that reacts when the hide-navigation flag is cleared, by applying visible flags and
 * scheduling a delayed hide. The runnable hides the bars only while isFocus is true, and
 * onWindowFocusChanged keeps that flag current.
 */
package com.galvivo;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;

public class NavigationBarController {
    /**
     * Milliseconds to wait before re-hiding the bars, used by every postDelayed call.
     */
    private int delay = 1000;

    private Handler naviHandler;
    private Runnable naviRunnable;
    private View currentView;
    private boolean isFocus = false;

    private int lastSystemUiVisible;

    @SuppressLint("NewApi")
    private void Init() {
        naviHandler = new Handler();
        naviRunnable = new Runnable() {
            @Override
            public void run() {
                // The scheduled hide is skipped if the window lost focus while it was pending.
                if (isFocus) {
                    setNavigationVisibility(false);
                }
            }
        };

        currentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // XOR leaves only the flags that changed. For example, if the last value had
                // HIDE_NAVIGATION and the new one lacks it, the bit shows in diff and is absent
                // from visibility, so the bar has just appeared.
                int diff = lastSystemUiVisible ^ visibility;

                lastSystemUiVisible = visibility;
                if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                        ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
                    setNavigationVisibility(true);
                }
            }
        });
        setNavigationVisibility(false);
    }

    /**
     * create writes into this shared instance whichever object it is called on.
     */
    private static NavigationBarController _instance = new NavigationBarController();
    public static NavigationBarController getInstance() {
        return _instance;
    }

    private void startNavigationHandler() {
        if (naviHandler != null) {
            // Dropping the pending hide first keeps one hide queued, so each call restarts the
            // one-second wait.
            naviHandler.removeCallbacks(naviRunnable);
            naviHandler.postDelayed(naviRunnable, this.delay);
        }
    }

    public void create(View view) {
        _instance.currentView = view;
        _instance.Init();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        isFocus = hasFocus;
        if (hasFocus) {
            startNavigationHandler();
        }
    }

    @SuppressLint("NewApi")
    public void setNavigationVisibility(boolean visible) {
        // The layout flags are always set, so content is laid out as if the bars were hidden
        // whether they are shown or not.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!visible) {
            option |= View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (visible) {
            startNavigationHandler();
        }
        currentView.setSystemUiVisibility(option);
    }
}
