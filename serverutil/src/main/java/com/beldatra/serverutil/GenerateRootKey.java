package com.beldatra.serverutil;

import com.beldatra.external.cbb.baseutil.AESCipher;
import com.beldatra.external.cbb.baseutil.CipherException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the root key that a crypto.cfg passphrase can replace; while replaceableKey is null, the
 * built-in key from PartTake applies.
 */
final class GenerateRootKey {
	private static final Log LOG = LogFactory.getLog(GenerateRootKey.class);

	private static final String CRYPTO_FILE = "crypto.cfg";

	private static final String PASSPHRASE_NAME = "cryptopassphrase";

	private static final String DEFAULT_PASSPHRASE = "default";

	private static final int ROOT_KEY_ITERATION = 2048;

	/** null while the built-in root key is in use */
	private static volatile Key replaceableKey = null;

	private GenerateRootKey() {
	}

	/** reads dir/crypto.cfg: a passphrase other than "default" replaces the built-in root key */
	static synchronized void setRootKeyDir(String dir) throws IOException {
		File cryptoFile = new File(new File(dir).getCanonicalFile(), CRYPTO_FILE);
		// This is cleared first, so a missing file, a "default" passphrase or an exception below
		// all leave the built-in key in use.
		replaceableKey = null;
		if (!cryptoFile.isFile()) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(cryptoFile)) {
			props.load(in);
		}
		String passphrase = props.getProperty(PASSPHRASE_NAME);
		if (passphrase == null) {
			throw new IOException("no " + PASSPHRASE_NAME + " in " + cryptoFile);
		}
		if (DEFAULT_PASSPHRASE.equals(passphrase)) {
			return;
		}
		// A fresh copy of the built-in key bytes is the salt, and it is zeroed in finally.
		byte[] salt = PartTake.takeParts();
		try {
			// Changing ROOT_KEY_ITERATION or the salt gives a different key, so text encrypted
			// earlier no longer decrypts.
			replaceableKey = AESCipher.generateDynamicKey(passphrase.toCharArray(), salt, ROOT_KEY_ITERATION);
		} catch (CipherException e) {
			throw new IOException(e);
		} finally {
			Arrays.fill(salt, (byte) 0);
		}
	}

	/** the first bytes of the file, at most maxLength */
	static byte[] readBinaryFile(String file, int maxLength) throws IOException {
		byte[] buf = new byte[maxLength];
		int len = 0;
		try (InputStream in = new FileInputStream(file)) {
			int n;
			// This loops because read may return fewer bytes than asked. A longer file is cut at
			// maxLength, and an empty one gives an empty array.
			while (len < maxLength && (n = in.read(buf, len, maxLength - len)) > 0) {
				len += n;
			}
		}
		// The buffer is trimmed to the bytes read; maxLength 64 and a 10-byte file give 10 bytes.
		return Arrays.copyOf(buf, len);
	}

	/** decrypts hex text (IV + ciphertext) with the replaceable root key; null where it can't */
	static byte[] decrypByReplaceableKey(String hexText) {
		byte[] rootKey = null;
		// The key is read once into a local, so a concurrent setRootKeyDir cannot swap it
		// mid-call.
		Key key = replaceableKey;
		try {
			if (key == null) {
				rootKey = PartTake.takeParts();
				ServerInfoParameter.ServerKey serverKey = new ServerInfoParameter.ServerKey();
				serverKey.setEncoded(rootKey);
				key = serverKey;
			}
			// Odd-length or non-hex text throws IllegalArgumentException and ends as null.
			return AESCipher.decrypt(DatatypeConverter.parseHexBinary(hexText.trim()), key, "AES/CBC/NoPadding");
		} catch (CipherException | IllegalArgumentException e) {
			LOG.error("decrypt by replaceable key error.");
			return null;
		} finally {
			if (rootKey != null) {
				Arrays.fill(rootKey, (byte) 0);
			}
		}
	}

	static char[] convertBytes2HexChars(byte[] bytes) {
		return DatatypeConverter.printHexBinary(bytes).toCharArray();
	}
}
