/*
 * Stand-in for the AES helper of the external base utility CBB (not served by Maven Central).
 * AES/CBC/NoPadding takes the first 16 bytes as the IV, AES/ECB/NoPadding has none; the plain
 * text was zero-filled to whole blocks, so trailing zero bytes are removed. The char forms work
 * on the hex text of the bytes and give UTF-8 text.
 */
package com.beldatra.external.cbb.baseutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public final class AESCipher {
    private static final int BLOCK = 16;

    private AESCipher() {
    }

    public static byte[] decrypt(byte[] encrypted, Key key, String algorithm) throws CipherException {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            int offset = 0;
            if ("AES/CBC/NoPadding".equals(algorithm)) {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypted, 0, BLOCK));
                offset = BLOCK;
            } else if ("AES/ECB/NoPadding".equals(algorithm)) {
                cipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                throw new CipherException("unsupported algorithm " + algorithm);
            }
            byte[] plain = cipher.doFinal(encrypted, offset, encrypted.length - offset);
            int end = plain.length;
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            byte[] result = Arrays.copyOf(plain, end);
            Arrays.fill(plain, (byte) 0);
            return result;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CipherException(e);
        }
    }

    public static char[] decrypt(char[] encrypted, Key key, String algorithm) throws CipherException {
        byte[] bytes;
        try {
            bytes = DatatypeConverter.parseHexBinary(new String(encrypted));
        } catch (RuntimeException e) {
            throw new CipherException(e);
        }
        byte[] plain = decrypt(bytes, key, algorithm);
        CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
        Arrays.fill(plain, (byte) 0);
        return Arrays.copyOf(chars.array(), chars.limit());
    }

    public static Key generateDynamicKey(char[] passphrase, byte[] salt, int iteration) throws CipherException {
        try {
            PBEKeySpec spec = new PBEKeySpec(passphrase, salt, iteration, 128);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return new SecretKeySpec(raw, "AES");
        } catch (GeneralSecurityException e) {
            throw new CipherException(e);
        }
    }
}
