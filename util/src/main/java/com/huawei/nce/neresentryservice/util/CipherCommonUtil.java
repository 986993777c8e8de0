package com.huawei.nce.neresentryservice.util;

import com.huawei.nce.neresentryservice.model.DevTypeAndTime;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CipherCommonUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CipherCommonUtil.class);

    /**
     * 网元连接密码所用的密钥名
     */
    private static final String NETCON_SECRET = "netcon_secret";

    /**
     * 缓存项超时时间：30分钟
     */
    private static final long CACHE_TIMEOUT_MILLIS = 30 * 60 * 1000L;

    private static final char PRINTABLE_MIN = 0x20;

    private static final char PRINTABLE_MAX = 0x7E;

    private CipherCommonUtil() {

    }

    public static String getNETCON_SECRET() {
        return NETCON_SECRET;
    }

    /**
     * 清除缓存map里面的超时项
     *
     * @param map     cache map
     * @param mapName name of the map, for the log
     */
    public static void clearOutTimeItemOfMap(Map<String, DevTypeAndTime> map, String mapName) {
        long oldest = System.currentTimeMillis() - CACHE_TIMEOUT_MILLIS;
        int removed = 0;
        Iterator<DevTypeAndTime> items = map.values().iterator();
        while (items.hasNext()) {
            if (items.next().getTimeStamp() < oldest) {
                items.remove();
                removed++;
            }
        }
        LOGGER.info("clear out time items of {}, removed:{}", mapName, removed);
    }

    /**
     * 是否全部为可打印ASCII字符；'#'开头的16进制格式不算可打印
     *
     * @param str input string
     * @return boolean
     */
    public static boolean isPrintable(String str) {
        for (char ch : str.toCharArray()) {
            if (ch < PRINTABLE_MIN || ch > PRINTABLE_MAX || ch == '#') {
                return false;
            }
        }
        return true;
    }

    /**
     * SNMP keyword加密
     *
     * @param str plain keyword
     * @return String encrypted keyword
     */
    public static String encodeSnmpKeyword(String str) {
        return CipherUtil.encodeStr(str);
    }

    /**
     * SNMP keyword解密
     *
     * @param str encrypted keyword
     * @return String plain keyword
     */
    public static String decodeSnmpKeyword(String str) {
        return CipherUtil.decodeStr(str);
    }
}
