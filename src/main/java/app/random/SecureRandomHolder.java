/*
 * Holds one shared SecureRandom instance, created once when the class loads.
 */
package app.random;

import java.security.SecureRandom;

public final class SecureRandomHolder {
    public static final SecureRandom random = new SecureRandom();
}
