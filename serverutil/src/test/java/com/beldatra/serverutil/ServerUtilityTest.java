package com.beldatra.serverutil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.beldatra.external.cbb.baseutil.AESCipher;
import com.beldatra.external.cbb.baseutil.CipherException;
import com.huawei.bsp.encrypt.cbb.KeyType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerUtilityTest {
	private static final String CBC = "AES/CBC/NoPadding";

	private static final String ECB = "AES/ECB/NoPadding";

	private static final byte[] PLAIN = "secret".getBytes(UTF_8);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** zero-fills the plain text to whole blocks; CBC puts its random IV in front; hex text */
	static String encrypt(Key key, String algorithm, byte[] plain) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] iv = CBC.equals(algorithm) ? cipher.getIV() : new byte[0];
		byte[] encrypted = cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
		return DatatypeConverter.printHexBinary(iv) + DatatypeConverter.printHexBinary(encrypted);
	}

	private static Key rootKey() {
		return new SecretKeySpec(PartTake.takeParts(), "AES");
	}

	private static String hex(byte[] bytes, int from, int to) {
		return DatatypeConverter.printHexBinary(Arrays.copyOfRange(bytes, from, to));
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	@Test
	public void decryptsWithRootKey() throws Exception {
		String cbc = encrypt(rootKey(), CBC, PLAIN);
		assertEquals("secret", ServerUtility.decrypt(cbc));
		assertEquals("secret", ServerUtility.decrypt(encrypt(rootKey(), ECB, PLAIN), ECB));
		assertEquals("secret", new String(ServerUtility.decrypt(cbc.toCharArray())));
		assertArrayEquals(PLAIN, ServerUtility.decrypt(DatatypeConverter.parseHexBinary(cbc)));
		// an algorithm that fails is retried with CBC
		assertEquals("secret", new String(ServerUtility.decrypt(cbc.toCharArray(), "AES/GCM/NoPadding")));
		assertArrayEquals(PLAIN, ServerUtility.decrypt(DatatypeConverter.parseHexBinary(cbc), "AES/GCM/NoPadding"));

		assertNull(ServerUtility.decrypt("not a ciphertext"));
		assertNull(ServerUtility.decrypt("not a ciphertext".toCharArray()));
		assertNull(ServerUtility.decrypt(new byte[5]));
	}

	@Test
	public void workingKeyRoundTripsAndFallsBackToRootKey() throws Exception {
		assertEquals("secret", ServerUtility.decryptByWorkingKey(ServerUtility.encryptByWorkingKey("secret")));
		char[] chars = ServerUtility.encryptByWorkingKey("secret".toCharArray(), "");
		assertEquals("secret", new String(ServerUtility.decryptByWorkingKey(chars, CBC)));
		assertArrayEquals(PLAIN, ServerUtility.decryptByWorkingKey(ServerUtility.encryptByWorkingKey(PLAIN, ""), CBC));

		char[] named = ServerUtility.encryptKmcByWorkingKey("secret".toCharArray(), KeyType.LOCAL, "named");
		assertEquals("secret", new String(ServerUtility.decryptKmcByWorkingKey(named, KeyType.LOCAL, "named", CBC)));
		byte[] namedBytes = ServerUtility.encryptKmcByWorkingKey(PLAIN, KeyType.LOCAL, "named");
		assertArrayEquals(PLAIN, ServerUtility.decryptKmcByWorkingKey(namedBytes, KeyType.LOCAL, "named", CBC));
		try {
			ServerUtility.decryptKmcByWorkingKey(named, KeyType.LOCAL, "other", CBC);
			fail("decrypted with another key");
		} catch (CipherException expected) {
			// neither that key nor the root key opens it
		}

		String root = encrypt(rootKey(), CBC, PLAIN);
		assertEquals("secret", ServerUtility.decryptByWorkingKey(root));
		assertEquals("secret", new String(ServerUtility.decryptByWorkingKey(root.toCharArray(), CBC)));
		assertArrayEquals(PLAIN, ServerUtility.decryptByWorkingKey(DatatypeConverter.parseHexBinary(root), CBC));
		assertNull(ServerUtility.decryptByWorkingKey("not a ciphertext"));
	}

	@Test
	public void decryptsLegacyCiphertextThroughRuninfoFiles() throws Exception {
		SecureRandom random = new SecureRandom();
		for (String rootPassphrase : new String[] {null, "default", "changed"}) {
			File dir = tmp.newFolder();
			File runinfos = new File(dir, "runinfos");
			runinfos.mkdir();
			Key replaceable = rootKey();
			if (rootPassphrase != null) {
				write(new File(dir, "crypto.cfg"), "[Crypto]\ncryptopassphrase=" + rootPassphrase + "\n");
				if (!"default".equals(rootPassphrase)) {
					replaceable = AESCipher.generateDynamicKey(rootPassphrase.toCharArray(), PartTake.takeParts(), 2048);
				}
			}
			ServerUtility.setDir(dir.getPath());

			// a passphrase file: 298 bytes, the last one zero, iteration 1000
			byte[] info = new byte[298];
			random.nextBytes(info);
			info[264] = 0x03;
			info[265] = (byte) 0xE8;
			info[297] = 0;
			String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			write(new File(runinfos, "runinfo_" + uuid + ".cfg"), encrypt(replaceable, CBC, info));
			Key working = AESCipher.generateDynamicKey((hex(info, 64, 96) + hex(info, 173, 205)).toCharArray(),
					hex(info, 256, 264).getBytes(UTF_8), 1000);
			String cbc = "00000213" + uuid + encrypt(working, CBC, PLAIN);
			assertEquals("secret", new String(ServerUtility.decryptByWorkingKey(cbc.toCharArray(), CBC)));
			String ecb = "00000212" + uuid.toLowerCase() + encrypt(working, ECB, PLAIN);
			assertEquals("secret", new String(ServerUtility.decryptByWorkingKey(ecb.toCharArray(), ECB)));
			try {
				ServerUtility.decryptByWorkingKey(ecb.toCharArray(), CBC);
				fail("version 00000212 taken for CBC");
			} catch (CipherException expected) {
				// algorithm not match version
			}

			// a default-passphrase file: the built-in root key, cached and still whole the second time
			String defaultUuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			write(new File(runinfos, "runinfo_" + defaultUuid + ".cfg"),
					encrypt(replaceable, CBC, "[Crypto]\ncryptopassphrase=default".getBytes(UTF_8)));
			String byRoot = "00000213" + defaultUuid + encrypt(rootKey(), CBC, PLAIN);
			assertEquals("secret", ServerUtility.decryptByWorkingKey(byRoot));
			assertEquals("secret", ServerUtility.decryptByWorkingKey(byRoot));
		}
		String unknown = "00000213" + UUID.randomUUID().toString().replace("-", "") + encrypt(rootKey(), CBC, new byte[40]);
		assertNull(ServerUtility.decryptByWorkingKey(unknown));
	}

	@Test
	public void cryptoCfgWithoutPassphraseIsRejected() throws Exception {
		File dir = tmp.newFolder();
		write(new File(dir, "crypto.cfg"), "[Crypto]\n");
		try {
			ServerUtility.setDir(dir.getPath());
			fail("crypto.cfg without cryptopassphrase taken");
		} catch (IOException expected) {
			// parse crypto.cfg error
		}
	}
}
