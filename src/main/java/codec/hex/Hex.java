package codec.hex;

import java.io.ByteArrayOutputStream;

/**
 * A helper class to decode Hex encoded data.
 */
public class Hex
{
    /*
     * decode the Hex encoded String data, whitespace characters will be ignored.
     *
     * @return a byte array containing the decoded data.
     */
    public static byte[] decode(
        String data)
    {
        {
            ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
            try
            {
                // Any exception from the shared decoder, including unchecked ones from malformed
                // input, is rethrown below.
                decoder.decode(data, bOut);
            }
            catch (Exception e)
            {
                // The original exception is kept as the cause of the unchecked HexDecodeException.
                throw new HexDecodeException("exception decoding Hex string: " + e.getMessage(), e);
            }
            return bOut.toByteArray();
        }
    }

    /**
     * One decoder is shared by all calls; it keeps no state between decodes.
     */
    public static final HexDecoder decoder = new HexDecoder();
}
