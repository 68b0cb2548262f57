/*
 * Static helpers: one turns a byte array into a lowercase hex string through HexByteFormatter, and
 * the other decodes Base64, returning null instead of throwing.
 */
package app.hive;

import android.util.Base64;

import kotlin.jvm.functions.Function1;

public final class Base64Helper
{
    public final static Base64Helper instance = new Base64Helper();

    // Joins the bytes as lowercase hex pairs without separator
    public static String toHexString(byte[] bytes) {
        Function1<Byte, CharSequence> transform = HexByteFormatter.instance;
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int count = 0;
        for (byte value : bytes) {
            if (++count > 1) {
                builder.append("");
            }
            // Each byte becomes two hex digits, so {0x0a, -1} yields "0aff".
            builder.append(transform != null ? transform.invoke(value) : String.valueOf(value));
        }
        builder.append("");
        return builder.toString();
    }

    public static byte[] decodeBase64(byte[] input, int flags) {
        byte[] decoded = null;

        try {
            decoded = Base64.decode(input, flags);
        } catch (Exception e) {
            e.printStackTrace();
            decoded = null;
        }

        return decoded;
    }
}
