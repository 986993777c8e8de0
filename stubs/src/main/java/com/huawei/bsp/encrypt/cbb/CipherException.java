/*
 * Stand-in for the checked exception of the BSP encryption CBB (not served by Maven Central).
 */
package com.huawei.bsp.encrypt.cbb;

public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(Throwable cause) {
        super(cause);
    }
}
