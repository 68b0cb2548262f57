package codec.hex;

/**
 * Exception thrown when an error occurs during Hex decoding.
 */
public class HexDecodeException
        extends IllegalStateException
{
    public Throwable cause;

    /**
     * Keeps the cause in its own field and returns it from getCause instead of passing it to the
     * superclass.
     */
    public HexDecodeException(
            String          msg,
            Throwable       cause)
    {
        super(msg);

        this.cause = cause;
    }

    @Override
    public Throwable getCause()
    {
        return cause;
    }
}
