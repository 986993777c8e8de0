/*
 * Checks a token's ACL by decoding it as UTF-8, normalizing to NFC, splitting on semicolons and
 * comparing the third field with the terminal IP.
 */
package com.beldatra.serverutil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.Normalizer;

public class TokenUtility {
	public static boolean verifyTokenACL(byte[] token,String terminalIP) throws IOException{
		if (null == token  || terminalIP == null) {
			throw new IOException("Token or terminalIP is null");
		}
		String globalStr = new String(token, Charset.forName("UTF-8"));
		globalStr = Normalizer.normalize(globalStr, Normalizer.Form.NFC); 
		String split = Normalizer.normalize(";", Normalizer.Form.NFC);
    	String[] items = globalStr.split(split);
		// split drops trailing empty fields, so a token such as a;b; has only two items and is
		// rejected.
		if(items.length < 3) {
			throw new IOException("Token is invalid");
		}
		return terminalIP.equals(items[2]);
	}
}
