/*
 * Checked exception whose only payload is an integer error code.
 */
package app.iap.client;

public class IapException extends Exception {
    public final int errorCode;

    public IapException(int errorCode) {
        this.errorCode = errorCode;
    }
}
