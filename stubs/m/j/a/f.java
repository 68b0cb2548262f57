// Stand-in for the VK SDK (short name kept as the provider names it), called members only: the
// answer of a VK SDK call.
package m.j.a;

import com.vk.sdk.api.VKError;

public interface f<T> {
    void onResult(T result);

    void onError(VKError error);
}
