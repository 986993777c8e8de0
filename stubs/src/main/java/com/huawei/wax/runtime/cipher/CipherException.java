/*
 * Stand-in for the checked exception of the WAX runtime cipher (not served by Maven Central).
 */
package com.huawei.wax.runtime.cipher;

public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(Throwable cause) {
        super(cause);
    }
}
