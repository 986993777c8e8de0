package com.beldatra.serverutil.rsa;

import com.huawei.bsp.deploy.util.SystemUtil;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 使用厂商私钥 ($OSS_ROOT/etc/cipher/rsakey/private_key.pem) 解密数据
 */
public final class RSACipherDecrypt {

    private static final Log LOGGER = LogFactory.getLog(RSACipherDecrypt.class);

    private static final String RSA_KEY_DIR = "/etc/cipher/rsakey/";

    private static final RSACipherDecrypt INSTANCE = new RSACipherDecrypt();

    private PrivateKey privateKey;

    private RSACipherDecrypt() {
    }

    public static RSACipherDecrypt getInstnace() {
        return INSTANCE;
    }

    /**
     * @param privateEncryptedData Base64 of an RSA/ECB/OAEPPadding ciphertext
     * @return the plain bytes, or null when the key can't be loaded or the data can't be decrypted
     */
    public byte[] decryptWithPrivateKey(String privateEncryptedData) {
        PrivateKey key = loadKey();
        if (key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(Base64.getDecoder().decode(privateEncryptedData));
        } catch (GeneralSecurityException | RuntimeException e) {
            LOGGER.error("decrypt with private key error.");
            return null;
        }
    }

    private synchronized PrivateKey loadKey() {
        if (privateKey != null) {
            return privateKey;
        }
        String keyDir = SystemUtil.getenv("OSS_ROOT") + RSA_KEY_DIR;
        PKCS8Key pk8Key = PKCS8Key.createPK8KeyFromFile(keyDir + "private_key.pem", keyDir + "private_key.cfg");
        if (pk8Key == null || !pk8Key.initKey("PBKDF2WithHmacSHA256")) {
            LOGGER.error("load private key fail!");
            return null;
        }
        try {
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pk8Key.pk8ClearKey));
        } catch (GeneralSecurityException e) {
            LOGGER.error("parse private key fail!");
        } finally {
            pk8Key.clear();
        }
        return privateKey;
    }
}
