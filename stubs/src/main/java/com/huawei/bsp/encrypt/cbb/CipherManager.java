/*
 * Stand-in for the KMC key manager of the BSP encryption CBB (not served by Maven Central).
 * One random AES key per key type and name, made on first use and kept for the life of the
 * process; AES/GCM with a random IV. Byte form: IV + ciphertext; char form: its hex text.
 */
package com.huawei.bsp.encrypt.cbb;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public final class CipherManager {
    private static final CipherManager INSTANCE = new CipherManager();

    private static final int IV_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();

    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private CipherManager() {
    }

    public static CipherManager getInstance() {
        return INSTANCE;
    }

    public byte[] encryptV2(byte[] plain, KeyType keyType, String keyName) throws CipherException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, keyType, keyName, iv).doFinal(plain);
            return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new CipherException(e);
        }
    }

    public byte[] decryptV2(byte[] encrypted, KeyType keyType, String keyName) throws CipherException {
        try {
            return cipher(Cipher.DECRYPT_MODE, keyType, keyName, Arrays.copyOf(encrypted, IV_LENGTH))
                    .doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CipherException(e);
        }
    }

    public char[] encryptV2(char[] plain, KeyType keyType, String keyName) throws CipherException {
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(plain));
        byte[] plainBytes = Arrays.copyOf(bytes.array(), bytes.limit());
        try {
            return DatatypeConverter.printHexBinary(encryptV2(plainBytes, keyType, keyName)).toCharArray();
        } finally {
            Arrays.fill(plainBytes, (byte) 0);
            Arrays.fill(bytes.array(), (byte) 0);
        }
    }

    public char[] decryptV2(char[] encrypted, KeyType keyType, String keyName) throws CipherException {
        byte[] bytes;
        try {
            bytes = DatatypeConverter.parseHexBinary(new String(encrypted));
        } catch (IllegalArgumentException e) {
            throw new CipherException(e);
        }
        byte[] plain = decryptV2(bytes, keyType, keyName);
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
        Arrays.fill(plain, (byte) 0);
        return Arrays.copyOf(chars.array(), chars.limit());
    }

    private Cipher cipher(int mode, KeyType keyType, String keyName, byte[] iv) throws GeneralSecurityException {
        SecretKey key = keys.computeIfAbsent(keyType + "/" + keyName, name -> {
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            return new SecretKeySpec(raw, "AES");
        });
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
