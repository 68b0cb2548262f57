// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): the result of a store call,
// a response code (0 = success) and a message. Members as the project's code calls them.
package com.gaa.sdk.iap;

public class IapResult {
    public int a_4;
    public String b;

    public static Builder c() {
        return new Builder();
    }

    public int getResponseCode() {
        return a_4;
    }

    public String getMessage() {
        return b;
    }

    public boolean isSuccess() {
        return a_4 == 0;
    }

    /** isFailure */
    public boolean a() {
        return !isSuccess();
    }

    /** isSuccess */
    public boolean b() {
        return isSuccess();
    }

    @Override
    public String toString() {
        return "IapResult(" + a_4 + ", " + b + ")";
    }

    public static class Builder {
        public int a;
        public String b;

        /** build */
        public IapResult a() {
            IapResult result = new IapResult();
            result.a_4 = a;
            result.b = b;
            return result;
        }
    }
}
