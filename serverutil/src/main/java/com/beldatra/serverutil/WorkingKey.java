/*
 * Loads one runinfo file and turns it into an AES key. The constructor reads the file and decrypts
 * its text with GenerateRootKey's replaceable key. It then either slices passphrase, salt and
 * iteration count out of a 298-byte record or accepts a two-line default form. generateWorkingKey
 * derives the key from those parts through AESCipher, or hands back the given server key in the
 * default form, and keeps the result for later calls.
 */
package com.beldatra.serverutil;

import com.beldatra.external.cbb.baseutil.AESCipher;
import com.beldatra.external.cbb.baseutil.CipherException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class WorkingKey {
	private static final Log LOG = LogFactory.getLog(WorkingKey.class);

	private String cryptoFile = null;

	private final static char[] DEFAULT = "default".toCharArray();

	private final static char[] INVALIDATE = "INVALID".toCharArray();

	private final static int CRYPTO_FILE_LENGTH = 298;

	private final static int SECRET_CRYPTO_FILE_LENGTH = 640;
	
	private final static int PASSPHRASE_SLICE_LENGTH = 32;
	
	private final static int PASSPHRASE_FIRST_POSITION = 64;
	
	private final static int PASSPHRASE_SECOND_POSITION = 173;
	
	private final static int SALT_LENGTH = 8;
	
	private final static int SALT_POSITION = 256;
	
	private final static int ITERATION_POSITION = 264;	

	/**
	 * Stays the INVALIDATE array until parsing succeeds. Checks compare array identity, so only
	 * these exact arrays mark the invalid and default states, not arrays with equal content.
	 */
	private char[] passphrase = INVALIDATE;

	private byte[] salt = new byte[SALT_LENGTH];

	private Key key;

	private int iteration = 2048;

	private final String uuID;

	public WorkingKey(String cryptoFile, String uuID) throws IOException {
		this.cryptoFile = cryptoFile;
		this.uuID = uuID;
		setCrypto();
	}

	public String getUUID() {
		return this.uuID;
	}

	private void setCrypto() throws IOException {


		byte[] buf = GenerateRootKey.readBinaryFile(cryptoFile, SECRET_CRYPTO_FILE_LENGTH);
		String cryptoPass = new String(buf, Charset.forName("UTF-8"));
		byte[] cryptoByte = GenerateRootKey.decrypByReplaceableKey(cryptoPass);


		if (cryptoByte == null){
			LOG.error("the file content is null.");
			throw new IOException("the file length error");
		}

		// A decrypted record shorter than 298 bytes is zero-padded only when the raw read was
		// exactly 640 bytes. Any other length that is not 298 goes to the default-form parser.
		byte newbyte[]=paddingBytes(cryptoByte,buf);
		if (CRYPTO_FILE_LENGTH != newbyte.length) {
			LOG.error("the file length error,length=" + newbyte.length);
			tryParseDefaultCrypto(newbyte);
			return;
		}

		// Two 32-byte slices, at offsets 64 and 173, fill this 64-byte buffer before hex
		// conversion.
		byte[] passphraseByte = new byte[PASSPHRASE_FIRST_POSITION];

		System.arraycopy(newbyte, PASSPHRASE_FIRST_POSITION, passphraseByte, 0,
				PASSPHRASE_SLICE_LENGTH);

		System.arraycopy(newbyte, PASSPHRASE_SECOND_POSITION, passphraseByte,
				PASSPHRASE_SLICE_LENGTH, PASSPHRASE_SLICE_LENGTH);

		passphrase = GenerateRootKey.convertBytes2HexChars(passphraseByte);
			
		byte[] saltByte = new byte[SALT_LENGTH];

		System.arraycopy(newbyte, SALT_POSITION, saltByte, 0,
				SALT_LENGTH);
			
		char[] saltChar = GenerateRootKey.convertBytes2HexChars(saltByte);
		// The salt is the UTF-8 bytes of the hex text, not the raw eight bytes.
		salt = (new String(saltChar)).getBytes(Charset.forName("UTF-8"));		
		// Unsigned big-endian 16-bit count; for example, bytes 0x08 and 0x00 give 2048.
		iteration = ((newbyte[ITERATION_POSITION] & 0xFF) << 8)
				+ (newbyte[ITERATION_POSITION + 1] & 0xFF);
	}

	private static byte[] paddingBytes(byte src[],byte buf[]) {
		int len=src.length;
		if(SECRET_CRYPTO_FILE_LENGTH==buf.length&&len<CRYPTO_FILE_LENGTH) {
			byte newbyte[]=new byte[CRYPTO_FILE_LENGTH];
			System.arraycopy(src, 0, newbyte, 0, len);
			return newbyte;
		}else {
			return src;
		}
	}

	/**
	 * Accepts exactly two lines, [Crypto] then cryptopassphrase=default; the tokenizer skips empty
	 * lines. Anything else, including too few lines, throws IOException.
	 */
	private void tryParseDefaultCrypto(byte[] input) throws IOException {
		String data = new String(input, Charset.forName("UTF-8"));
		StringTokenizer t = new StringTokenizer(data, "\n\r");
		boolean isDefaultCryto = false;
		try {
			isDefaultCryto = "[Crypto]"
					.equals(t.nextToken());
			isDefaultCryto &= "cryptopassphrase=default"
					.equals(t.nextToken());
			// no more lines
			isDefaultCryto &= !t.hasMoreTokens();
		} catch (NoSuchElementException e) {
			isDefaultCryto = false;
		}

		if (isDefaultCryto) {
			LOG.warn("With DEFAULT_PASSPHRASE instand.");
			passphrase = DEFAULT;
		} else {
			LOG.error("not a valid crypto file, need check the file format.");
			throw new IOException("invalidate crypto file.");
		}
	}

	/** false when the default passphrase is in use */
	private boolean useReplaceableKey() {
		if (DEFAULT == passphrase) {
			return false;
		}

		return true;
	}

	public Key generateWorkingKey() throws CipherException {
		return generateWorkingKey(new ServerInfoParameter.ServerKey());
	}

	Key generateWorkingKey(ServerInfoParameter.ServerKey serverKey) throws CipherException {

			// The first result is kept, so later calls ignore a different serverKey.
			if (key != null) {
				return key;
			}

			// When no crypto file path was given, the root-key directory is reset to user.dir;
			// failure there returns null.
			if (cryptoFile == null) {
				try {
					GenerateRootKey.setRootKeyDir(System.getProperty("user.dir"));
				} catch (IOException ex){
					LOG.error("parse crypto.cfg error.");
					return null;
				}
			}

			if (isInvalidate()) {
				return null;
			}

			// With the default passphrase the caller's server key is returned as is. Otherwise a
			// key is derived from passphrase, salt and iteration.
			key = useReplaceableKey() ? AESCipher.generateDynamicKey(passphrase,
					salt, iteration) : serverKey;

			return key;

	}

	private boolean isInvalidate() {
		return (passphrase == INVALIDATE);
	}

}
