// Stand-in for androidx.fragment's FragmentTransaction: records add/show/hide and applies them in
// order on commit (attach, create, view into its container, visibility).
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final ArrayList<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(final int containerViewId, final Fragment fragment) {
        ops.add(() -> {
            fragment.activity = manager.activity;
            fragment.added = true;
            manager.added.add(fragment);
            fragment.onCreate(null);
            ViewGroup container = manager.activity.findViewById(containerViewId);
            fragment.view = fragment.onCreateView(LayoutInflater.from(manager.activity), container, null);
            if (fragment.view != null) {
                if (container != null) container.addView(fragment.view);
                fragment.view.setVisibility(fragment.hidden ? View.GONE : View.VISIBLE);
            }
            fragment.onViewStateRestored(null);
        });
        return this;
    }

    public FragmentTransaction show(final Fragment fragment) {
        ops.add(() -> setHidden(fragment, false));
        return this;
    }

    public FragmentTransaction hide(final Fragment fragment) {
        ops.add(() -> setHidden(fragment, true));
        return this;
    }

    private static void setHidden(Fragment fragment, boolean hidden) {
        if (fragment.hidden == hidden) return;
        fragment.hidden = hidden;
        if (fragment.view != null) fragment.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public int commit() {
        for (Runnable op : ops) op.run();
        ops.clear();
        return 0;
    }
}
