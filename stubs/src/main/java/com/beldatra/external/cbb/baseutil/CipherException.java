/*
 * Stand-in for the checked exception of the external base utility CBB (not served by Maven Central).
 */
package com.beldatra.external.cbb.baseutil;

public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }

    public CipherException(Throwable cause) {
        super(cause);
    }
}
