package com.beldatra.serverutil.internal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.beldatra.serverutil.ServerUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

public class CipherUtilityTest {
    private static final byte[] OID_PBES2 = {0x06, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x5, 0xd};

    private static byte[] der(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (body.size() < 0x80) {
            out.write(body.size());
        } else {
            out.write(0x82);
            out.write(body.size() >> 8);
            out.write(body.size());
        }
        body.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void decryptsWithVendorPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        // PKCS#8 encrypted as by 'openssl pkcs8 -topk8 -v2 aes-128-cbc'
        String algorithm = "PBEWithHmacSHA256AndAES_128";
        byte[] salt = new byte[8];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        Cipher pbe = Cipher.getInstance(algorithm);
        pbe.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec("keypass".toCharArray())),
                new PBEParameterSpec(salt, 2048, new IvParameterSpec(iv)));
        byte[] encrypted = pbe.doFinal(pair.getPrivate().getEncoded());
        byte[] pk8 = der(0x30, der(0x30, OID_PBES2, pbe.getParameters().getEncoded()), der(0x04, encrypted));

        File dir = new File(System.getenv("OSS_ROOT"), "etc/cipher/rsakey");
        dir.mkdirs();
        String pem = "-----BEGIN ENCRYPTED PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pk8)
                + "\n-----END ENCRYPTED PRIVATE KEY-----\n";
        Files.write(new File(dir, "private_key.pem").toPath(), pem.getBytes(UTF_8));
        Files.write(new File(dir, "private_key.cfg").toPath(),
                ("privateKeyPassword=" + ServerUtility.encryptByWorkingKey("keypass") + "\n").getBytes(UTF_8));

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        String data = Base64.getEncoder().encodeToString(rsa.doFinal("vendor secret".getBytes(UTF_8)));

        assertArrayEquals("vendor secret".getBytes(UTF_8), CipherUtility.decryptWithPrivateKey(data));
        assertNull(CipherUtility.decryptWithPrivateKey(Base64.getEncoder().encodeToString(new byte[10])));
        assertNull(CipherUtility.decryptWithPrivateKey("not base64!"));
    }
}
