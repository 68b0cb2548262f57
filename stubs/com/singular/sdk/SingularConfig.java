// Stand-in for the Singular SDK: the API key and secret given at start.
package com.singular.sdk;

public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public boolean loggingEnabled;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }
}
