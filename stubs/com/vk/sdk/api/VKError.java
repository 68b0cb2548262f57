// Stand-in for the VK SDK, called members only: a failed VK call; e is its code, f its message,
// g its reason.
package com.vk.sdk.api;

public class VKError {
    public int e;
    public String f;
    public String g;

    public VKError(int code) {
        this.e = code;
    }

    @Override
    public String toString() {
        return "VKError " + e + " " + f + " " + g;
    }
}
