// Stand-in for Google Play services' CommonStatusCodes: status codes as text.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static String getStatusCodeString(int statusCode) {
        // The real method names known codes, such as SUCCESS.
        return "status code: " + statusCode;
    }
}
