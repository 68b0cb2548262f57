// Stand-in for the VK SDK, called members only: the JSON a VK call answered (a).
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public final JSONObject a;

    VKResponse(JSONObject json) {
        this.a = json;
    }
}
