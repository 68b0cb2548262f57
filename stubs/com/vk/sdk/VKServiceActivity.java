// Stand-in for the VK SDK, called members only: the intent of the authorization screen.
package com.vk.sdk;

import android.content.Context;
import android.content.Intent;

public class VKServiceActivity {
    public enum b_2 {
        Authorization
    }

    public static Intent a(Context context, b_2 type) {
        return new Intent("com.vk.sdk.SERVICE").putExtra("type", type.name());
    }
}
