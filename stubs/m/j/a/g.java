// Stand-in for the VK SDK (short name kept as the provider names it), called members only: the
// error an activity result carries, by its id.
package m.j.a;

import com.vk.sdk.api.VKError;

public final class g {
    private g() {
    }

    public static Object a(long errorId) {
        return new VKError(errorId == 0 ? -102 : (int) errorId);
    }
}
