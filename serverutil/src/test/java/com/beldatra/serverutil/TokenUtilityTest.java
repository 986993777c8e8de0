package com.beldatra.serverutil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class TokenUtilityTest {
	@Test
	public void verifiesTokenACL() throws Exception {
		byte[] token = "user;1700000000;127.0.0.1".getBytes(UTF_8);
		assertTrue(TokenUtility.verifyTokenACL(token, "127.0.0.1"));
		assertFalse(TokenUtility.verifyTokenACL(token, "127.0.0.2"));
		try {
			TokenUtility.verifyTokenACL("user;1700000000".getBytes(UTF_8), "127.0.0.1");
			fail("short token taken");
		} catch (IOException expected) {
			// Token is invalid
		}
	}
}
