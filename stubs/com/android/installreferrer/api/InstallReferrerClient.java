// Stand-in for the Play Install Referrer library: no store here, so every connection answers at
// once with the referrer the store gives an install it did not attribute (organic).
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Answers OK at once on the caller's thread, while the library binds to the Play Store service
     * and reports the result later.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        ready = true;
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    public ReferrerDetails getInstallReferrer() {
        return new ReferrerDetails("utm_source=google-play&utm_medium=organic");
    }

    public void endConnection() {
        ready = false;
    }
}
