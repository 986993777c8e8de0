package com.beldatra.serverutil.internal;

import com.beldatra.serverutil.rsa.RSACipherDecrypt;

/**
 * <p>
 * 内部加解密工具类
 *
 */
public class CipherUtility {

    /**
     * 使用厂商私钥解密数据
     * <p>
     * 为了防范内存不足的情况，请不用将此方法的返回值传递给其他方法使用。 尽可能只在内部使用。如果真的需要传递，请务必使用try...finally
     * 语句块，在finally代码块中对解密数据数组进行清空并释放内存。
     *
     * @param privateEncryptedData 使用厂商私钥加密的数据
     * @return 解密数据
     */
    public static byte[] decryptWithPrivateKey(String privateEncryptedData) {
        // The returned array holds plaintext, and clearing it is the caller's job.
        return RSACipherDecrypt.getInstnace().decryptWithPrivateKey(privateEncryptedData);
    }

}
