/*
 * Stand-in for the WAX runtime cipher (not served by Maven Central): hands on to the KMC
 * stand-in with KeyType.LOCAL and the given key name.
 */
package com.huawei.wax.runtime.cipher;

import com.huawei.bsp.encrypt.cbb.KeyType;

public final class CipherManager {
    private CipherManager() {
    }

    public static char[] encrypt(char[] plain, String keyName) throws CipherException {
        try {
            return com.huawei.bsp.encrypt.cbb.CipherManager.getInstance().encryptV2(plain, KeyType.LOCAL, keyName);
        } catch (com.huawei.bsp.encrypt.cbb.CipherException e) {
            throw new CipherException(e);
        }
    }

    public static char[] decrypt(char[] encrypted, String keyName) throws CipherException {
        try {
            return com.huawei.bsp.encrypt.cbb.CipherManager.getInstance().decryptV2(encrypted, KeyType.LOCAL, keyName);
        } catch (com.huawei.bsp.encrypt.cbb.CipherException e) {
            throw new CipherException(e);
        }
    }
}
