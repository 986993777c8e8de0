/*
 * Holds a password-protected PKCS#8 private key and unwraps it. A factory method loads the key
 * bytes (raw DER or PEM Base64) from a file or a settings string, and most also load an encrypted
 * password; each returns null on failure. initKey then decrypts that password with the working key
 * and walks the DER structure for salt, iteration count, IV and ciphertext. It derives an AES key
 * with the named SecretKeyFactory algorithm and leaves the decrypted key in pk8ClearKey. Callers
 * create, then initKey, then read pk8ClearKey, then call clear() to zero it.
 */
package com.beldatra.serverutil.rsa;

import com.beldatra.external.cbb.baseutil.CipherException;
import com.beldatra.serverutil.ServerUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class PKCS8Key {

    private static final Log LOGGER = LogFactory.getLog(PKCS8Key.class);

    /**
     * Property looked up in the config file by getCfgPrivateKeyImpl; its value is the encrypted
     * password.
     */
    private static final String PROPERTY_NAME = "privateKeyPassword";

    /**
     * Any line containing this text or the tail text is dropped before Base64 decoding, so the
     * full marker line with its dashes is removed.
     */
    private static final String KEY_STRING_HEAD_LINE = "BEGIN ENCRYPTED PRIVATE KEY";

    private static final String KEY_STRING_TAIL_LINE = "END ENCRYPTED PRIVATE KEY";

    private static final String SETTING_KEY_PASS = "/imap/common/rsakey/rsalen";

    /**
     * Fixed once at class load from whether the POD_IP environment variable exists; it picks the
     * parsing branch in getPemKey.
     */
    static final boolean IS_CONTAINER_ENV = System.getenv("POD_IP") != null;

    // oid of pbkdf2
    private static final byte[] OBJ_PBKDF2 = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x5, 0xc};

    // oid of pbes2
    private static final byte[] OBJ_PBES2 = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x5, 0xd};

    /**
     * Key bytes as loaded, handed as is to the DER walk in initKey.
     */
    private final byte[] pemCache;

    /**
     * "4096" selects a 256-bit derived key in decryptByAes, any other number 128; the one-argument
     * constructor leaves it null.
     */
    private String keyLen;

    /**
     * Password still encrypted; only initKey decrypts it, into a local array.
     */
    private final char[] pdCache;

    /**
     * Filled by decryptByAes on success; stays null otherwise, and clear() zeros it in place.
     */
    protected byte[] pk8ClearKey = null;

    private PKCS8Key(byte[] pemBytes, char[] encryptKPwd, String len) {
        this.pemCache = pemBytes;
        this.pdCache = encryptKPwd;
        this.keyLen = len;
    }

    /**
     * For keys given without a password: pdCache is an empty array.
     */
    private PKCS8Key(byte[] pemBytes) {
        this.pemCache = pemBytes;
        this.pdCache = new char[] {};
    }

    public byte[] getPemCache() {
        return this.pemCache;
    }

    /**
     * 解密PD密文，再用PD明文解密PKCS8私钥<br/>
     */
    protected boolean initKey(String algorithm) {
        // plainPd is zeroed in the finally block on every path, success included, so the clear
        // password lives only for this call.
        char[] plainPd = null;
        try {
            plainPd = ServerUtility.decryptByWorkingKey(this.pdCache, "AES/CBC/NoPadding");
            // 模块初始化中，判断不通过只能返回false，不能抛出异常
            if (plainPd == null || plainPd.length == 0) {
                LOGGER.error("decrypt pd fail!");
                return false;
            }

            // True only if the DER walk and the AES decryption both succeed; failures come back as
            // false rather than exceptions.
            return this.decryptPKCS8Key(pemCache, plainPd, algorithm);
        } catch (CipherException e) {
            LOGGER.error("decrypt privatekey fail!");
            return false;
        } finally {
            if (plainPd != null) {
                Arrays.fill(plainPd, '\0');
            }
        }
    }

    /**
     * 从文件读取PKCS8密文
     * 
     * @param filename
     *            含PKCS8的文件
     * @return private key 密文
     */
    private static byte[] loadByteFromFile(String filename) {

        byte[] pkContent;
        File file = new File(filename);

        if (file.exists() && !file.isDirectory()) {
            // Files over 8096 bytes are rejected before any read; the int cast is safe under that
            // bound.
            int len = (int) file.length();
            if (len > 8096) {
                LOGGER.error("File length error!");
                return null;
            }
            pkContent = new byte[len];
        } else {
            LOGGER.error("File not exists!");
            return null;
        }

        StringBuffer sb = new StringBuffer();
        BufferedInputStream bufferedInputStream = null;
        FileInputStream fileInputStream = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            // The reader opens its own stream on the same file, so the text pass and the binary
            // read below start at byte 0 independently.
            bufferedReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8));

            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Collects the Base64 body without line breaks, in case the file is PEM.
                if (!line.contains(KEY_STRING_HEAD_LINE) && !line.contains(KEY_STRING_TAIL_LINE)) {
                    sb.append(line);
                }
            }

            // A single read fills pkContent with the raw bytes, used when the file turns out to be
            // binary DER.
            int bf = bufferedInputStream.read(pkContent);
            if (bf < 0) {
                LOGGER.trace("read file pk_content end.");
            }
        } catch (IOException e) {
            LOGGER.error("file read error.");
            return null;
        } finally {
            closeBufferedReader(bufferedReader);
            closeBufferedInputStream(bufferedInputStream);
            closeFileInputStream(fileInputStream, "file InputStream close.");
        }

        // pem2Der chooses between the raw bytes and the decoded text body.
        return pem2Der(pkContent, sb.toString());
    }

    /**
     * Close failures are only logged, so these helpers never throw out of a finally block.
     */
    private static void closeFileInputStream(FileInputStream fileInputStream, String message) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                LOGGER.error(message);
            }
        }
    }

    private static void closeBufferedInputStream(BufferedInputStream bufferedInputStream) {
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                LOGGER.error("buffered inputStream close.");
            }
        }
    }

    private static void closeBufferedReader(BufferedReader bufferedReader) {
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                LOGGER.error("buffered reader close.");
            }
        }
    }

    /**
     * PEM转DER
     * 
     * @param srcContent
     *            binary含PKCS8加密数据
     * @param srcStr
     *            string含PKCS8加密数据
     * @return 解码后的PKCS8密文
     */
    private static byte[] pem2Der(byte[] srcContent, String srcStr) {
        boolean isDER = false;
        // PEM text is ASCII, so any byte with the high bit set (negative as a Java byte) marks
        // binary DER; for example 30 82 … is returned untouched because 0x82 is negative.
        for (int i = 0; i < srcContent.length; i++) {
            if (srcContent[i] < 0) {
                isDER = true;
                break;
            }
        }
        if (isDER) {
            return srcContent;
        }
        byte[] dstContent = null;
        try {
            // Invalid Base64 is logged and null is returned.
            dstContent = DatatypeConverter.parseBase64Binary(srcStr);
        } catch (IllegalArgumentException e) {
            LOGGER.error("parse base64 to binary error.");
        }
        return dstContent;
    }

    /**
     * 解密私钥
     * 
     * @param pk8DerContent
     *            待解密私钥
     * @param plainPd
     *            明文PD
     * @return true 私钥解密成功， false 私钥解密失败
     */
    private boolean decryptPKCS8Key(byte[] pk8DerContent, char[] plainPd, String algorithm) {
        // Merges a false result and a CipherException into false, with a different log line for
        // each.
        boolean result;
        try {
            result = this.decryptPKCS8KeyFilterExp(pk8DerContent, plainPd, algorithm);
            if (result) {
                return true;
            }
            LOGGER.error("Parse the key file failed.");
            return false;
        } catch (CipherException e) {
            LOGGER.error("PKCS8Key decrypt error.");
            return false;
        }
    }

    /**
     * 异常过滤的解密逻辑
     * 
     * @param pk8DerContent
     *            待解密私钥
     * @param plainPd
     *            明文PD
     * @return true 私钥解密成功， false 私钥解密失败
     * @throws CipherException
     */
    private boolean decryptPKCS8KeyFilterExp(byte[] pk8DerContent, char[] plainPd, String algorithm)
        throws CipherException {

        // Expected layout: SEQ{ SEQ{ OID, SEQ{ SEQ{ OID, SEQ{ salt, iter, … } }, SEQ{ OID, iv } }
        // }, encryptedKey }. Each sibling is found at the total length of the ones before it.
        DERItem asnPk;
        DERItem asnAlg; // Seq
        DERItem asnAlgId; // objid = pbes2
        DERItem asnPbes2; // seq of pbkd2+pbes2
        DERItem asnPbkdf2;
        DERItem asnPbkdf2Id; // obj = pbkdf2
        DERItem asnPbkdf2Param; // seq
        DERItem asnSalt; // salt
        DERItem asnIter; // iter
        DERItem asnEncAlg; // enc alg
        DERItem asnEncAlgId;
        DERItem asnEncAlgIv;
        DERItem asnEncryptKey; // encrypted key
        try {
            asnPk = DERItem.parseItem(pk8DerContent, 0);
            if (!asnPk.isSEQ())
                return false;

            asnAlg = DERItem.parseItem(asnPk.data, 0);
            if (!asnAlg.isSEQ())
                return false;
            asnAlgId = DERItem.parseItem(asnAlg.data, 0);

            // The outer algorithm OID must match OBJ_PBES2 byte for byte.
            if (asnAlgId.data == null || !bytesCompare(asnAlgId.data, OBJ_PBES2))
                return false;

            asnPbes2 = DERItem.parseItem(asnAlg.data, asnAlgId.getTotalLength());
            if (!asnPbes2.isSEQ())
                return false;

            asnPbkdf2 = DERItem.parseItem(asnPbes2.data, 0);
            if (!asnPbkdf2.isSEQ())
                return false;

            asnPbkdf2Id = DERItem.parseItem(asnPbkdf2.data, 0);
            // The key-derivation OID is not compared; only its length is used to reach the
            // parameters.
            asnPbkdf2Param = DERItem.parseItem(asnPbkdf2.data, asnPbkdf2Id.getTotalLength());
            if (!asnPbkdf2Param.isSEQ())
                return false;

            asnSalt = DERItem.parseItem(asnPbkdf2Param.data, 0);
            if (asnSalt.data == null)
                return false;

            // The iteration count comes right after the salt; any fields after it are not read.
            asnIter = DERItem.parseItem(asnPbkdf2Param.data, asnSalt.getTotalLength());
            // skip iteration and key length
            asnEncAlg = DERItem.parseItem(asnPbes2.data, asnPbkdf2.getTotalLength());

            if (!asnEncAlg.isSEQ())
                return false;
            // The encryption OID is not compared, because decryptByAes always uses
            // AES/CBC/PKCS5Padding.
            asnEncAlgId = DERItem.parseItem(asnEncAlg.data, 0);

            if (asnEncAlgId.data == null)
                return false;

            asnEncAlgIv = DERItem.parseItem(asnEncAlg.data, asnEncAlgId.getTotalLength());
            if (asnEncAlgIv.data == null)
                return false;

            // The ciphertext is the second child of the outer sequence, after the whole algorithm
            // block.
            asnEncryptKey = DERItem.parseItem(asnPk.data, asnAlg.getTotalLength());

            if (asnEncryptKey.data == null)
                return false;

            decryptByAes(plainPd, asnEncryptKey.data, asnSalt.data, bytes2Int(asnIter.data), asnEncAlgIv.data, algorithm);
            return true;
        } catch (Exception e) {
            throw new CipherException(e.getMessage());
        }
    }

    /**
     * 解密AES
     * 
     * @param plainPd
     *            明文PD
     * @param encryptKey
     *            待解密私钥
     * @param salt
     *            盐值
     * @param iter
     *            迭代次数
     * @param encIv
     *            向量
     * @throws CipherException
     */
    private void decryptByAes(char[] plainPd, byte[] encryptKey, byte[] salt, int iter, byte[] encIv, String algorithm)
        throws CipherException {
        try {
            // 4096长度使用256，其他使用128
            int size = 128;
            // "4096" gives 256 bits; "2048", "128" or "" give 128. A non-numeric value throws, and
            // the catch below wraps it.
            if (!this.keyLen.isEmpty() && Integer.parseInt(this.keyLen) == 4096) {
                size = 256;
            }
            PBEKeySpec pbeKeySpec = new PBEKeySpec(plainPd, salt, iter, size);

            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
            SecretKey pbeKey = secretKeyFactory.generateSecret(pbeKeySpec);
            // The derived bytes are rewrapped as an AES key so the AES cipher accepts them
            // whatever algorithm name the factory reports.
            Key secretKeySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");

            IvParameterSpec parameterSpec = new IvParameterSpec(encIv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, parameterSpec);

            // A wrong password usually fails here at the padding check and is wrapped in
            // CipherException.
            this.pk8ClearKey = cipher.doFinal(encryptKey);

        } catch (Exception e) {
            LOGGER.error("decrytp RSA error. algorithm: " + algorithm);
            throw new CipherException(e);
        }
    }

    /**
     * 字节转整数
     * 
     * @param bs
     *            字节流
     * @return 大端序整数值
     */
    private static int bytes2Int(byte[] bs) {
        // Big-endian: {0x08, 0x00} gives 2048. With more than four bytes, the high bytes are
        // shifted out.
        int result = 0;
        for (byte b : bs) {
            result = (result << 8) + DERItem.byte2Int(b);
        }
        return result;
    }

    /**
     * 字节流对比
     * 
     * @param bs1
     *            字节流1
     * @param bs2
     *            字节流2
     * @return true 两个字节流相同，false 两个字节流不相同
     */
    private static boolean bytesCompare(byte[] bs1, byte[] bs2) {
        // The same reference, both null included, counts as equal.
        if (bs1 == bs2)
            return true;

        if (bs1 == null || bs2 == null)
            return false;
        if (bs1.length != bs2.length)
            return false;

        for (int i = 0; i < bs1.length; i++) {
            if (bs1[i] != bs2[i])
                return false;
        }
        return true;
    }

    public void clear() {
        // Does nothing before a successful initKey; it zeros in place and keeps the reference.
        if (this.pk8ClearKey == null) {
            return;
        }
        Arrays.fill(this.pk8ClearKey, (byte) 0);
    }

    /**
     * 文件读取PemKey
     * 
     * @param keyPath
     *            PKCS8 private key 密文存放文件
     * @param cfgPath
     *            PD密文存放文件
     * @return PKCS8KEY对象
     */
    static PKCS8Key createPK8KeyFromFile(String keyPath, String cfgPath) {
        // Both loaders run before the null check, so each logs its own failure.
        char[] encryptKPwd = getCfgPrivateKey(cfgPath);
        byte[] pemBytes = loadByteFromFile(keyPath);

        if ((encryptKPwd == null) || (pemBytes == null)) {
            return null;
        }
        // The key length is fixed at "128", so file-loaded keys always use a 128-bit derived key.
        return new PKCS8Key(pemBytes, encryptKPwd, "128");
    }

    /**
     * 获取PD密文
     * 
     * @param cfgPath
     *            PD密文存放文件
     * @return PD密文
     */
    private static char[] getCfgPrivateKey(String cfgPath) {
        char[] keyPassword;
        try {
            keyPassword = getCfgPrivateKeyImpl(cfgPath);
        } catch (CipherException e) {
            return null;
        }
        return keyPassword;
    }

    private static char[] getCfgPrivateKeyImpl(String cfgPath) throws CipherException {
        FileInputStream input = null;
        try {
            File cfgFile = new File(cfgPath);

            // A missing file gives null without an exception, so getCfgPrivateKey returns null in
            // both cases.
            if (!cfgFile.exists() || cfgFile.isDirectory()) {
                LOGGER.warn("the config file does not exist");
                return null;
            }

            input = new FileInputStream(cfgFile);
            Properties props = new Properties();
            props.load(input);
            // A missing property causes a NullPointerException, which becomes a CipherException
            // and then null in getCfgPrivateKey.
            return props.getProperty(PROPERTY_NAME).toCharArray();
        } catch (Exception e) {
            LOGGER.error("error:" + e.getMessage());
            throw new CipherException(e);
        } finally {
            closeFileInputStream(input, "ignore close file exception");

        }

    }

    /**
     * settinband获取PemKey
     * 
     * @param pemKey
     *            settinband获取PKCS8 private key 的Base64
     * @param keyPass
     *            settinband获取PD
     * @return PKCS8KEY对象
     */
    static PKCS8Key createPK8KeyFromSetting(String pemKey, String keyPass, String len) {
        char[] pass = getKeyPass(keyPass);
        byte[] pemBytes = getPemKey(pemKey);
        if ((pass == null) || (pemBytes == null)) {
            return null;
        }
        // len becomes keyLen and decides the derived key size.
        return new PKCS8Key(pemBytes, pass, len);
    }

    /**
     * settinband获取PemKey
     * 
     * @param pemKey
     *            settinband获取PKCS8 private key 的Base64
     * @return PKCS8KEY对象
     */
    static PKCS8Key createPK8KeyFromSetting(String pemKey) {
        byte[] pemBytes = getPemKey(pemKey);
        if (pemBytes == null) {
            return null;
        }

        return new PKCS8Key(pemBytes);
    }

    /**
     * 获取PD
     * 
     * @param keyPass
     *            settinband获取PD
     * @return PD密文
     */
    private static char[] getKeyPass(String keyPass) {
        if(keyPass == null || keyPass.isEmpty()) {
            LOGGER.error("keyPass is null from settingdb.");
            return null;
        }
        // Keeps the text after the first '=' and then only its first line, so "k=v\nrest" gives
        // "v". With no '=', indexOf gives -1 and the whole string is used.
        String pass = keyPass.substring(keyPass.indexOf("=") + 1);
        String[] result = pass.split("\n");
        return result[0].toCharArray();
    }
    
    /**
     * 获取PemKey
     * 
     * @param pemKey
     *            settinband获取PKCS8 private key 的Base64
     * @return PKCS8Key 私钥密文
     */
    private static byte[] getPemKey(String pemKey) {
        if(pemKey == null || pemKey.isEmpty()) {
            LOGGER.error("pemKey is null from settingdb.");
            return null;
        }

        String lineSeparator = "\n";
        // In the POD_IP environment the value is the PEM text itself; elsewhere it is the Base64
        // of the whole PEM file.
        if (IS_CONTAINER_ENV) {
            // 配置化提取有效值
            String[] pemKeyLines = pemKey.split(lineSeparator);
            StringBuilder stringBuilder = new StringBuilder();
            // 除了首尾行外的内容为目标数据
            for (int i = 1; i < pemKeyLines.length - 1; i++) {
                stringBuilder.append(pemKeyLines[i]);
            }
            return Base64.getDecoder().decode(stringBuilder.toString());
        } else {
            // Base64解码得到PEM内容
            byte[] pemKeyBytes = DatatypeConverter.parseBase64Binary(pemKey);
            // 去掉头尾行，以便复用pem2Der
            String[] pemKeyLines = new String(pemKeyBytes, Charset.forName("UTF-8")).split(lineSeparator);
            StringBuffer pemKeyWithoutHeadAndTail = new StringBuffer();
            for (String line : pemKeyLines) {
                if (!line.contains(KEY_STRING_HEAD_LINE) && !line.contains(KEY_STRING_TAIL_LINE)) {
                    // Lines are rejoined with newlines, which parseBase64Binary skips as
                    // whitespace.
                    pemKeyWithoutHeadAndTail.append(line + lineSeparator);
                }
            }
            // The decoded bytes are the binary candidate; when they are all ASCII (PEM text),
            // pem2Der decodes the inner Base64 body instead.
            return pem2Der(pemKeyBytes, pemKeyWithoutHeadAndTail.toString());
        }
    }
}
