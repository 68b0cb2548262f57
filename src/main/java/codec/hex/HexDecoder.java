/*
 * Turns hex text into bytes written to an OutputStream. It uses a 128-entry table, built in the
 * constructor, that maps each hex digit of either case to its value and every other ASCII code to
 * 0xff. decode drops trailing whitespace, then reads characters in pairs, skipping whitespace
 * before each character, and writes one byte per pair.
 */
package codec.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A streaming Hex decoder.
 */
public class HexDecoder
{
    public final byte[]  digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public final byte[]  lookup = new byte[128];

    /**
     * Build the lookup table used for decoding.
     */
    public HexDecoder()
    {
        /*
         * lookup table for conversion of Hex characters into their integer values.
         */
        for (int i = 0; i < lookup.length; i++)
        {
            // 0xff is -1 as a byte, so any character with no hex value makes the sign check in
            // decode fail.
            lookup[i] = (byte)0xff;
        }

        for (int i = 0; i < digits.length; i++)
        {
            lookup[digits[i]] = (byte)i;
        }

        lookup['A'] = lookup['a'];
        lookup['B'] = lookup['b'];
        lookup['C'] = lookup['c'];
        lookup['D'] = lookup['d'];
        lookup['E'] = lookup['e'];
        lookup['F'] = lookup['f'];
    }

    public static boolean ignore(
            char    c)
    {
        return (c == '\n' || c =='\r' || c == '\t' || c == ' ');
    }

    public int decode(
            String          data,
            OutputStream    out)
            throws IOException
    {
        byte    b1, b2;
        int     outLen = 0;

        int     length = data.length();

        // Trailing whitespace is cut off first so that it cannot begin another pair.
        while (length > 0)
        {
            if (!ignore(data.charAt(length - 1)))
            {
                break;
            }

            length--;
        }

        int i = 0;
        while (i < length)
        {
            while (i < length && ignore(data.charAt(i)))
            {
                i++;
            }

            b1 = lookup[data.charAt(i++)];

            while (i < length && ignore(data.charAt(i)))
            {
                i++;
            }

            b2 = lookup[data.charAt(i++)];

            // OR-ing keeps the sign bit if either value is -1. For "a1", b1 = 10 and b2 = 1, so
            // (10 << 4) | 1 = 0xA1 is written.
            if ((b1 | b2) >= 0)
            {
                out.write((b1 << 4) | b2);
            }
            else
            {
                throw new IOException("invalid characters encountered in Hex string");
            }

            outLen++;
        }

        return outLen;
    }

}
