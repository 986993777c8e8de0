/*
 * Runs the public calls of two utility classes once each and prints what they return: a
 * working-key encrypt and decrypt round trip, a token access check against an address, and
 * CipherUtil's encode, decode, re-encryption and hex conversions. The re-encryption step uses the
 * ciphertext from the first step, so that step must run before it.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.beldatra.serverutil.ServerUtility;
import com.beldatra.serverutil.TokenUtility;
import com.huawei.nce.neresentryservice.util.CipherUtil;

/** A short tour of the two libraries: README.md gives the command that runs it. */
public class Example {
    public static void main(String[] args) throws Exception {
        String encrypted = ServerUtility.encryptByWorkingKey("my secret");
        System.out.println("ServerUtility.encryptByWorkingKey: " + encrypted);
        System.out.println("ServerUtility.decryptByWorkingKey: " + ServerUtility.decryptByWorkingKey(encrypted));

        // The token is text split by semicolons, and its last field matches the address passed to
        // verifyTokenACL.
        byte[] token = "admin;1700000000;127.0.0.1".getBytes(UTF_8);
        System.out.println("TokenUtility.verifyTokenACL for 127.0.0.1: " + TokenUtility.verifyTokenACL(token, "127.0.0.1"));

        String neSecret = CipherUtil.encodeStr("ne password");
        System.out.println("CipherUtil.encodeStr: " + neSecret);
        System.out.println("CipherUtil.decodeStr: " + CipherUtil.decodeStr(neSecret));
        // reEncrypt is given the output of encryptByWorkingKey, and its own result is read back
        // with decodeStr.
        System.out.println("CipherUtil.reEncrypt of the working-key ciphertext, decoded: "
                + CipherUtil.decodeStr(CipherUtil.reEncrypt(encrypted)));

        // The accented characters take the hex conversion past plain ASCII, and decodeStr is also
        // run on the hex result.
        String keyword = CipherUtil.convertStringToHexString("snmp-\u00e9t\u00e9");
        System.out.println("CipherUtil.convertStringToHexString: " + keyword + " (decoded: " + CipherUtil.decodeStr(keyword) + ")");
        System.out.println("CipherUtil.convertHexStringToString: " + CipherUtil.convertHexStringToString(keyword));
    }
}
