package com.huawei.nce.neresentryservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.beldatra.serverutil.ServerUtility;
import com.huawei.nce.neresentryservice.model.DevTypeAndTime;
import com.huawei.wax.runtime.cipher.CipherManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CipherUtilTest {

    @Test
    public void encodesAndCachesCiphertext() {
        String encoded = CipherUtil.encodeStr("ne password");
        assertNotEquals("ne password", encoded);
        assertEquals("ne password", CipherUtil.decodeStr(encoded));
        CipherUtil.checkAndCleanTimeMap(false);
        assertEquals(encoded, CipherUtil.encodeStr("ne password"));
        // Passing true empties the cache, so the same plaintext then gets a different ciphertext.
        CipherUtil.checkAndCleanTimeMap(true);
        assertNotEquals(encoded, CipherUtil.encodeStr("ne password"));

        Map<String, DevTypeAndTime> map = new HashMap<>();
        DevTypeAndTime old = new DevTypeAndTime();
        // An entry 31 minutes old is expected to be purged, while one stamped now stays.
        old.setTimeStamp(System.currentTimeMillis() - 31 * 60 * 1000L);
        DevTypeAndTime fresh = new DevTypeAndTime();
        fresh.setTimeStamp(System.currentTimeMillis());
        map.put("old", old);
        map.put("new", fresh);
        CipherCommonUtil.clearOutTimeItemOfMap(map, "testMap");
        assertEquals(Collections.singleton("new"), map.keySet());
    }

    @Test
    public void cleansCacheWhileOtherThreadsEncode() throws Exception {
        ExecutorService encoders = Executors.newSingleThreadExecutor();
        try {
            Future<?> encoding = encoders.submit(() -> {
                for (int i = 0; i < 20000; i++) {
                    CipherUtil.encodeStr("secret " + i);
                }
            });
            // Cleans in a tight loop until encoding ends, clearing fully every 50th pass, so
            // cleanup races with inserts.
            for (int i = 0; !encoding.isDone(); i++) {
                CipherUtil.checkAndCleanTimeMap(i % 50 == 0);
            }
            // get rethrows, wrapped, any exception the encoder thread hit, so a failure caused by
            // the race fails the test.
            encoding.get();
        } finally {
            encoders.shutdownNow();
        }
    }

    @Test
    public void decodesWorkingKeyCiphertextAndReEncrypts() throws Exception {
        String legacy = ServerUtility.encryptByWorkingKey("snmp secret");
        assertEquals("snmp secret", CipherUtil.decodeStr(legacy));
        String renewed = CipherUtil.reEncrypt(legacy);
        assertEquals("snmp secret", new String(CipherManager.decrypt(renewed.toCharArray(), CipherCommonUtil.getNETCON_SECRET())));
        assertEquals("snmp secret", CipherUtil.decodeStr4Query(renewed));

        assertEquals("no ciphertext", CipherUtil.decodeStr("no ciphertext"));
        assertEquals("no ciphertext", CipherUtil.reEncrypt("no ciphertext"));
        // Input that is not ciphertext passes through unchanged, but decodeStr4Query returns an
        // empty string.
        assertEquals("", CipherUtil.decodeStr4Query("no ciphertext"));
    }

    @Test
    public void convertsSnmpKeywords() {
        String printable = CipherUtil.convertStringToHexString("public");
        assertNotEquals("public", printable);
        assertEquals("public", CipherUtil.decodeStr(printable));
        assertEquals("public", CipherUtil.convertHexStringToString(printable));

        String other = CipherUtil.convertStringToHexString("密钥#1");
        // For this non-ASCII keyword, decodeStr returns '#' plus the dotted hex of its UTF-8
        // bytes, and only convertHexStringToString gives the text back.
        assertTrue(CipherUtil.decodeStr(other).startsWith("#e5.af.86."));
        assertEquals("密钥#1", CipherUtil.convertHexStringToString(other));
    }
}
