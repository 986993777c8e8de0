package com.huawei.nce.neresentryservice.util;

import com.huawei.nce.neresentryservice.model.DevTypeAndTime;
import com.huawei.wax.runtime.cipher.CipherException;
import com.huawei.wax.runtime.cipher.CipherManager;
import com.beldatra.serverutil.ServerUtility;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CipherUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CipherUtil.class);

    /**
     * 统一标识常量
     */
    private static final Charset CHARSET_UTF_8 = StandardCharsets.UTF_8;
    private static final int HEX_2 = 2;

    private static final int HEX_16 = 16;
    private static final int HEX_0XFF = 255;

    private static final String EMPTY = "";

    private CipherUtil() {

    }

    public static String reEncrypt(String str) {
        if (StringUtils.isBlank(str)) {
            // 如果为空，则直接返回，防止空指针
            return str;
        }
        String retStr = decodeStr(str);
        // 解密失败时原样返回，否则用当前密钥重新加密
        return str.equals(retStr) ? str : encodeStr(retStr);
    }

    /**
     * encodeStr encrypt
     *
     * @param str    encrypt inputstr
     * @return String  returns encrypt string
     */
    public static String encodeStr(String str) {
        try {
            if (ObjectUtils.isEmpty(str)) {
                return str;
            }
            return getEncodedStr(str);
        } catch (CipherException e) {
            LOGGER.error("encode decode exception", e);
        }
        return null;
    }

    private static String getEncodedStr(String str) throws CipherException {
        DevTypeAndTime localInfo = enStrTimeMap.get(str);

        if (null != localInfo) {
            // 命中缓存，直接返回已加密的结果
            return new String(localInfo.getChs());
        }
        char[] origin = str.toCharArray();
        try {
            char[] chs = CipherManager.encrypt(origin, CipherCommonUtil.getNETCON_SECRET());

            DevTypeAndTime timeInfo = new DevTypeAndTime();
            timeInfo.setChs(chs);
            timeInfo.setTimeStamp(System.currentTimeMillis());
            if (enStrTimeMap.size() < 200) {
                enStrTimeMap.put(str, timeInfo);
            }

            return new String(chs);
        } finally {
            clear(origin);
        }
    }

    /**
     * 用于加解码缓存map里面的超时项清除
     *
     * @param isCipherChanged if cipher factor changed, clear map directly
     */
    public static void checkAndCleanTimeMap(boolean isCipherChanged) {
        if (isCipherChanged && !MapUtils.isEmpty(enStrTimeMap)) {
            LOGGER.warn("CipherChanged, clear all enStrTimeMap.Size:{}", enStrTimeMap.size());
            enStrTimeMap.clear();
        } else {
            CipherCommonUtil.clearOutTimeItemOfMap(enStrTimeMap, "enStrTimeMap");
        }
    }

    private static Map<String, DevTypeAndTime> enStrTimeMap = new ConcurrentHashMap<>();

    /**
     * decodeStr decrypt
     *
     * @param str    decrypt inputstr  decrypt  string
     * @return String  decrypt string
     */
    public static String decodeStr(String str) {
        char[] chs = null;
        char[] origin = null;
        try {
            if (ObjectUtils.isNotEmpty(str)) {
                origin = str.toCharArray();
                chs = CipherManager.decrypt(origin, CipherCommonUtil.getNETCON_SECRET());
                if (null != chs) {
                    String output = String.valueOf(chs);
                    clear(chs);
                    return output;
                }
            }
        } catch (CipherException | StringIndexOutOfBoundsException e) {
            LOGGER.error("decode decode exception", e);
        } finally {
            clear(origin);
            clear(chs);
        }

        return decodeStrByIMap(str);
    }

    private static String decodeStrByIMap(String str) {
        char[] chs = null;
        char[] origin = null;
        try {
            if (ObjectUtils.isNotEmpty(str)) {
                origin = str.toCharArray();
                chs = ServerUtility.decryptByWorkingKey(origin, "AES/CBC/NoPadding");
                if (null != chs) {
                    String output = String.valueOf(chs);
                    clear(chs);
                    return output;
                }
            }
        } catch (com.beldatra.external.cbb.baseutil.CipherException | StringIndexOutOfBoundsException e) {
            LOGGER.error("decode exception", e);
        } finally {
            clear(origin);
            clear(chs);
        }
        return str;
    }

    /**
     * 用于任务日志打印解密 解密异常打印为空
     *
     * @param str input str
     * @return String  return decrypt string
     */
    public static String decodeStr4Query(String str) {
        String decodedStr = decodeStr(str);
        if (StringUtils.isNotEmpty(str) && str.equals(decodedStr)) {
            // 解密异常处理，防止密文泄露
            return EMPTY;
        }
        return decodedStr;
    }

    public static void clear(char[] plain) {
        if (ArrayUtils.isNotEmpty(plain)) {
            Arrays.fill(plain, '\u0000');
        }
    }

    /**
     * SNMP keyword传入ASCII码的16进制格式字符串 处理成可打印字符串
     *
     * @param encodeStr encode String
     * @return String  return decoded string
     */
    public static String convertHexStringToString(String encodeStr) {
        if (ObjectUtils.isEmpty(encodeStr)) {
            return encodeStr;
        }

        String hexStr = CipherCommonUtil.decodeSnmpKeyword(encodeStr);
        // 判断是否可打印字符串
        if (CipherCommonUtil.isPrintable(hexStr) || !hexStr.startsWith("#")) {
            return hexStr;
        }
        // 去掉'#'号
        String[] hexWords = hexStr.substring(1).split("\\.");

        StringBuilder returnStr = new StringBuilder();
        for (String hexWord : hexWords) {
            // 判断子串的字符个数
            // 如果子串合法，则追加子串对应的十进制ASCII码字符
            // 如果子串不合法，打印错误信息
            if (hexWord.length() > HEX_2 || hexWord.length() <= 0) {
                LOGGER.error("convertHexStringToString find invalid hex string");
            } else {
                int digit = Integer.valueOf(hexWord, HEX_16);
                returnStr.append((char) digit);
            }
        }
        byte[] bytes = new byte[returnStr.length()];
        for (int index = 0; index < returnStr.length(); index++) {
            bytes[index] = (byte) returnStr.charAt(index);
        }
        return new String(bytes, CHARSET_UTF_8);
    }

    /**
     * 输入可打印字符，对可打印字符进行SNMP keyword加密 输入非打印字符(汉字等)，转成16进制ASCII码并以"#"开头，对字符中间以"."分隔，再进行加密
     *
     * @param str input string
     * @return String  return encode string
     */
    public static String convertStringToHexString(String str) {
        if (ObjectUtils.isEmpty(str)) {
            return EMPTY;
        }
        if (CipherCommonUtil.isPrintable(str)) {
            return CipherCommonUtil.encodeSnmpKeyword(str);
        }

        StringBuilder hexString = new StringBuilder();
        hexString.append('#');
        byte[] bts = str.getBytes(CHARSET_UTF_8);

        for (byte bt : bts) {
            String hex = Integer.toHexString(bt & HEX_0XFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            hexString.append(hex);
            hexString.append('.');
        }
        hexString.deleteCharAt(hexString.length() - 1);
        return CipherCommonUtil.encodeSnmpKeyword(hexString.toString());
    }
}
