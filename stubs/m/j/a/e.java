// Stand-in for the VK SDK (its short names under m.j.a are kept as the provider names them),
// called members only: a token tracker, told of every change once startTracking() has run.
package m.j.a;

import com.vk.sdk.VKAccessToken;

import java.util.ArrayList;
import java.util.List;

public abstract class e {
    private static final List<e> trackers = new ArrayList<>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        trackers.add(this);
    }

    public static void notifyChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        for (e tracker : new ArrayList<>(trackers)) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
