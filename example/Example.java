import static java.nio.charset.StandardCharsets.UTF_8;

import com.beldatra.serverutil.ServerUtility;
import com.beldatra.serverutil.TokenUtility;

/** A short tour of the two libraries: README.md gives the command that runs it. */
public class Example {
    public static void main(String[] args) throws Exception {
        String encrypted = ServerUtility.encryptByWorkingKey("my secret");
        System.out.println("ServerUtility.encryptByWorkingKey: " + encrypted);
        System.out.println("ServerUtility.decryptByWorkingKey: " + ServerUtility.decryptByWorkingKey(encrypted));

        byte[] token = "admin;1700000000;127.0.0.1".getBytes(UTF_8);
        System.out.println("TokenUtility.verifyTokenACL for 127.0.0.1: " + TokenUtility.verifyTokenACL(token, "127.0.0.1"));
    }
}
