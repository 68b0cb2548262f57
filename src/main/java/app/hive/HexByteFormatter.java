/*
 * Kotlin function object that formats one byte as two lowercase hex digits, shared through a
 * single static instance.
 */
package app.hive;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HexByteFormatter extends Lambda<CharSequence> implements Function1<Byte, CharSequence> {
    public static final HexByteFormatter instance = new HexByteFormatter();

    // Formats one byte as two lowercase hex digits
    @Override
    public final CharSequence invoke(Byte value) {
        String format = "%02x";
        // Masking with 0xff maps a signed byte to 0..255, so -1 prints as "ff" rather than
        // "ffffffff".
        Object[] args = new Object[]{value.byteValue() & 0xff};
        String result = String.format(format, Arrays.copyOf(args, args.length));
        return result;
    }

    public HexByteFormatter() {
        super(1);
    }
}
