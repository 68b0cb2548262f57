/*
 * IllegalStateException whose getCause returns whatever throwable is held in the public cause
 * field, which the constructor sets.
 */
package codec.hex;

/**
 * IllegalStateException that carries an explicit cause.
 */
public class HexDecodeCauseException extends IllegalStateException
{
    public Throwable cause;

    public HexDecodeCauseException(String msg, Throwable cause)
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
