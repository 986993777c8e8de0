/*
 * Decrypts and encrypts server secrets using three key sources: a root key rebuilt by PartTake,
 * per-UUID working keys derived from runinfo files, and keys held by CipherManager. Every encrypt
 * method goes to CipherManager. Char decryption first checks the eight-character prefix. Prefixed
 * input is split into version, UUID and body, the UUID picks a cached or newly loaded WorkingKey,
 * and AESCipher decrypts the body; other input goes to CipherManager. When either step fails with
 * a library CipherException or IOException, the root-key decrypt methods are tried before an
 * exception is raised.
 */
package com.beldatra.serverutil;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.beldatra.external.cbb.baseutil.AESCipher;
import com.beldatra.external.cbb.baseutil.CipherException;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerUtility {
	private static final Log LOG = LogFactory.getLog(ServerUtility.class);

	/**
	 * Holds one WorkingKey per uppercase UUID so repeat lookups reuse an already parsed file. It
	 * is a concurrent map because getWorkingKeyByUUID reads and writes it without synchronization.
	 */
	private static Map<String, WorkingKey> workingKeyMap = new ConcurrentHashMap<String, WorkingKey>();

	/**
	 * Directory of the runinfo files. It stays null until setDir runs; getWorkingKeyDir then fills
	 * it from user.dir.
	 */
	private static String workingKeyDir = null;


	private static final String NEW_CIPHERTEXT_PREFIX_I = "00000213";
	private static final String NEW_CIPHERTEXT_PREFIX_II = "00000212";
	private static final String NEW_CIPHERTEXT_PREFIX_III = "0000021B";

	public ServerUtility() {
		super();
	}


	/**
	 * Points working keys at dir plus /runinfos/ in canonical form and the root key at dir itself;
	 * for example /opt/app gives /opt/app/runinfos. It shares the class lock with
	 * getWorkingKeyDir, so the lazy default cannot interleave with this update. Entries already in
	 * workingKeyMap are not reloaded.
	 */
	public synchronized static void setDir(String dir) throws IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("input path:" + dir);
		}
		workingKeyDir = newFile(dir, WKConstants.WORKINGKEY_DIR)
				.getCanonicalPath();
		GenerateRootKey.setRootKeyDir(dir);
	}

	/**
	 * decrypts with the root key using AES/CBC/NoPadding
	 */
	public static String decrypt(String strSrc) {
		return decrypt(strSrc, "AES/CBC/NoPadding");
	}

	/*
	 * algorithm: algorithm name, using ECB or CBC, NoPadding only
	 * 
	 */
	public static String decrypt(String strSrc, String algorithm) {
		// Null input gives null. On a CipherException the error is logged and the method falls
		// through to return the still-null result.
		if (strSrc == null) {
			return null;
		}
		String result = null;
		// A private copy of the text, so it can be zeroed in the finally block without touching
		// the caller's String.
		char[] cipherChars = strSrc.toCharArray();
		char[] resultChars;
		byte[] rootKeyBytes = null;
		ServerInfoParameter.ServerKey key = null;
		try {
			 // The root key is rebuilt on every call and wrapped in a ServerKey for AESCipher;
			 // both are wiped in the finally block.
			 rootKeyBytes = PartTake.takeParts();
			 key = new ServerInfoParameter.ServerKey();

			 key.setEncoded(rootKeyBytes);
			 resultChars = AESCipher.decrypt(cipherChars, key, algorithm);

			if (resultChars == null) {
				return null;
			}
			result = String.valueOf(resultChars);
			// Only the char buffer is cleared; the plaintext in the returned String cannot be
			// wiped.
			Arrays.fill(resultChars, (char) 0);
			return result;
		} catch (CipherException e) {
			LOG.error("AES decrypt error.");
		} finally {
			// Runs on every exit path, including the early return when AESCipher gives null.
			Arrays.fill(cipherChars, (char) 0);
			if (rootKeyBytes != null){
				 Arrays.fill(rootKeyBytes,(byte)0);
			}
			if (key != null && key.getEncoded() != null) {
	            Arrays.fill(key.getEncoded(), (byte) 0);
	        }

			key = null;
		}

		return result;
	}

	/**
	 * decrypts with the root key using AES/CBC/NoPadding
	 */
	public static char[] decrypt(char[] cSrc) {
		return decrypt(cSrc, "AES/CBC/NoPadding");
	}

	/*
	 * 
	 * algorithm: algorithm name, using ECB or CBC, NoPadding only
	 */ 
	public static char[] decrypt(char[] cSrc, String algorithm) {
		char[] result = null;
		 byte[] rootKeyBytes = null;
		 ServerInfoParameter.ServerKey key = null;
		 
		 try {
			 rootKeyBytes = PartTake.takeParts();
			 key = new ServerInfoParameter.ServerKey();
			 key.setEncoded(rootKeyBytes);
			
			 // Unlike the String overload, the caller's cSrc is left intact.
			 result = AESCipher.decrypt(cSrc, key, algorithm);
		} catch (CipherException e) {
			LOG.error("AES decrypt error.");
			// retry with AES/CBC/NoPadding when the given algorithm fails
			try {
				// When the algorithm was already CBC this repeats the same attempt. A second
				// failure yields null, not an exception.
				result = AESCipher.decrypt(cSrc, key, "AES/CBC/NoPadding");
			} catch (CipherException ex) {
				LOG.error("finally decrypt error.");
				result = null;
			}
		} finally {
			

			if (rootKeyBytes != null){
                Arrays.fill(rootKeyBytes,(byte)0);
			}
			
			if (key != null && key.getEncoded() != null) {
				Arrays.fill(key.getEncoded(), (byte) 0);
	        }

			key = null;
		}

		return result;
	}

	/**
	 * decrypts with the root key using AES/CBC/NoPadding
	 */
	public static byte[] decrypt(byte[] bySrc) {
		return decrypt(bySrc, "AES/CBC/NoPadding");
	}

	/*
	 * 
	 * algorithm: algorithm name, using ECB or CBC, NoPadding only
	 */
	public static byte[] decrypt(byte[] bySrc, String algorithm) {
		byte[] result = null;
		 byte[] rootKeyBytes = null;

		 ServerInfoParameter.ServerKey key = null;
		try {

			 rootKeyBytes = PartTake.takeParts();
			 key = new ServerInfoParameter.ServerKey();
			 key.setEncoded(rootKeyBytes);
			
			// Same flow as the char overload: the given algorithm first, then CBC, then null;
			// bySrc is not wiped.
			result = AESCipher.decrypt(bySrc, key, algorithm);
		} catch (CipherException e) {
			LOG.error("AES decrypt error.");
			// retry with AES/CBC/NoPadding when the given algorithm fails
			try {
				result = AESCipher.decrypt(bySrc, key, "AES/CBC/NoPadding");
			} catch (CipherException ex) {
				LOG.error("finally decrypt error.");
				result = null;
			}
		} finally {
			if (rootKeyBytes != null){
				Arrays.fill(rootKeyBytes,(byte)0);
			}

			if (key != null && key.getEncoded() != null) {
	            Arrays.fill(key.getEncoded(), (byte) 0);
	        }

			key = null;
		}
		return result;
	}

	// encrypts with the local KMC key "common_local"; algorithm is not used
	public static char[] encryptByWorkingKey(char[] plain, String algorithm)
			throws CipherException {
		if (plain == null) {
			return null;
		}

		char[] result;
		try {
			result = CipherManager.getInstance().encryptV2(plain, KeyType.LOCAL, "common_local");
		} catch (com.huawei.bsp.encrypt.cbb.CipherException e) {
			// The library's CipherException is wrapped in this package's CipherException, so
			// callers handle one type.
			throw new CipherException(e);
		}
		return result;
	}


	/**
	 * Like encryptByWorkingKey, but the key type and name come from the caller; null plain gives
	 * null.
	 */
	public static char[] encryptKmcByWorkingKey(char[] plain, KeyType keyType,String keyName)
			throws CipherException {
		if (plain == null) {
			return null;
		}

		try {
			return CipherManager.getInstance().encryptV2(plain, keyType, keyName);
		} catch (com.huawei.bsp.encrypt.cbb.CipherException e) {
			throw new CipherException(e);
		}

	}

	/**
	 * Byte form of the method above, with the same null handling and exception wrapping.
	 */
	public static byte[] encryptKmcByWorkingKey(byte[] plain, KeyType keyType,String keyName)
			throws CipherException {
		if (plain == null) {
			return null;
		}

		try {
			return CipherManager.getInstance().encryptV2(plain, keyType, keyName);
		} catch (com.huawei.bsp.encrypt.cbb.CipherException e) {
			throw new CipherException(e);
		}

	}

	// encrypts with the local KMC key "common_local"; algorithm is not used
	public static byte[] encryptByWorkingKey(byte[] plain, String algorithm)
			throws CipherException {
		if (plain == null) {
			return null;
		}

		byte[] result;
		try {
			result = CipherManager.getInstance().encryptV2(plain, KeyType.LOCAL, "common_local");
		} catch (com.huawei.bsp.encrypt.cbb.CipherException e) {
			throw new CipherException(e);
		}
		return result;
	}

	/**
	 * Returns null both for null input and for any CipherException, so the two cases look the same
	 * to callers. The plaintext copy is zeroed either way, and the empty algorithm is ignored by
	 * the callee.
	 */
	public static String encryptByWorkingKey(String strSrc) {
		if (strSrc == null) {
			return null;
		}

		String result = null;
		char[] plainChars = strSrc.toCharArray();
		char[] encryptChars;

		try {
			encryptChars = encryptByWorkingKey(plainChars, "");

			if (encryptChars != null) {
				result = String.valueOf(encryptChars);
				Arrays.fill(encryptChars, (char) 0);
			}

		} catch (CipherException e) {
			return null;
		} finally {
			Arrays.fill(plainChars, (char) 0);
		}

		return result;
	}

	// old-format ciphertext is decrypted with the working key, other input with KMC;
	// falls back to the root key on failure
	public static char[] decryptByWorkingKey(char[] encrypted, String algorithm)
			throws CipherException {

		if (encrypted == null) {
			return null;
		}
		char[] result = null;
		Key key = null;
		String encryptedStr = String.valueOf(encrypted);
		// True when the first eight characters match one of the three prefixes; only such input
		// takes the working-key path.
		boolean isOldEncrypted = checkEncryptedVersion(encryptedStr);
		try {

			if (isOldEncrypted) {
				// When the legacy cipher directory under OSS_ROOT exists, both the working-key and
				// the root-key directories are switched to it before the key lookup.
				String rootKeyDir = SystemUtil.getenv("OSS_ROOT")
						+ "/etc/cipher/legencycipher";
				File rootFile = new File(rootKeyDir);
				if (rootFile.exists()) {
					setDir(rootKeyDir);
				}


				// Only CBC and ECB NoPadding pass. Any other algorithm throws this package's
				// CipherException, which the catch below does not take, so the root-key fallback
				// is skipped.
				validateAlgorithm(algorithm);
				key = getKeyByEncrypt(encrypted,algorithm);
				// For example, a 104-character input is not a multiple of 16, so its 40-character
				// header is stripped and the remaining 64 characters are decrypted.
				result = AESCipher.decrypt(getEncryptedSrc(encrypted), key, algorithm);
			} else {
				result = CipherManager.getInstance().decryptV2(encrypted, KeyType.LOCAL, "common_local");
			}
		}catch(com.huawei.bsp.encrypt.cbb.CipherException | IOException e){
			result = decrypt(encrypted, algorithm);
			if (result == null) {
				throw new CipherException(e);
			}
		} finally {

			//clear
			if (key != null && key.getEncoded() != null) {
	            Arrays.fill(key.getEncoded(), (byte) 0);
	        }

			key = null;

		}

		return result;
	}

	/**
	 * Same flow as decryptByWorkingKey(char[], String), except that unprefixed input is decrypted
	 * with the caller's key type and name.
	 */
	public static char[] decryptKmcByWorkingKey(char[] encrypted, KeyType keyType,String keyName,String algorithm)
			throws CipherException {

		// decrypt same as kmc
		if (encrypted == null) {
			return null;
		}
		char[] result = null;
		Key key = null;
		String encryptedStr = String.valueOf(encrypted);
		boolean isOldEncrypted = checkEncryptedVersion(encryptedStr);
		try {

			if (isOldEncrypted) {

				String rootKeyDir = SystemUtil.getenv("OSS_ROOT")
						+ "/etc/cipher/legencycipher";
				File rootFile = new File(rootKeyDir);
				if (rootFile.exists()) {
					setDir(rootKeyDir);
				}

				validateAlgorithm(algorithm);
				key = getKeyByEncrypt(encrypted,algorithm);
				result = AESCipher.decrypt(getEncryptedSrc(encrypted), key, algorithm);
			} else {
				result = CipherManager.getInstance().decryptV2(encrypted, keyType, keyName);
			}
		}catch(com.huawei.bsp.encrypt.cbb.CipherException | IOException e){
			result = decrypt(encrypted, algorithm);
			if (result == null) {
				throw new CipherException(e);
			}
		} finally {
			//clear

			if (key != null && key.getEncoded() != null) {
	            Arrays.fill(key.getEncoded(), (byte) 0);
	        }

			key = null;

		}

		return result;
	}

	/**
	 * Byte input gets no prefix check: CipherManager is tried first, then the root key with CBC.
	 * The algorithm argument is not used.
	 */
	public static byte[] decryptKmcByWorkingKey(byte[] encrypted, KeyType keyType,String keyName,String algorithm)
			throws CipherException {

		// decrypt same as kmc
		if (encrypted == null) {
			return null;
		}

		byte[] result = null;
		try {
			result = CipherManager.getInstance().decryptV2(encrypted, keyType, keyName);
		} catch (com.huawei.bsp.encrypt.cbb.CipherException e1) {
			result = decrypt(encrypted);
			if (result == null) {
				throw new CipherException(e1);
			}
		}

		return result;
	}

	private static void validateAlgorithm(String algorithm)
			throws CipherException {
		getVersionByAlgorithm(algorithm);
	}

	/**
	 * A length that is a multiple of 16 is treated as headerless old data and returned as is. Any
	 * other length loses the first 40 characters of version and UUID.
	 */
	private static char[] getEncryptedSrc(char[] encrypted) {
		if (isEncryptByOldVer(encrypted.length)) {
			return encrypted;
		} else {
			return Arrays.copyOfRange(encrypted, WKConstants.CryptoStruct.HEAD_LEN_HEXCHAR, encrypted.length);
		}
	}

	/**
	 * Headerless data uses the INIT_UUID key. Headed data must carry the version that matches
	 * algorithm, and its UUID picks the working key; for example, CBC with a header starting
	 * 00000212 fails validateVersion.
	 */
	private static Key getKeyByEncrypt(char[] data, String algorithm)
			throws CipherException {
		Key key;
		if (isEncryptByOldVer(data.length)) {
			key = getWorkingKeyByUUID(WKConstants.INIT_UUID);
		} else {
			String version = getVersion(data);
			validateVersion(version, algorithm);
			key = getWorkingKeyByUUID(getUUID(data));
		}
		return key;
	}

	private static void validateVersion(String version, String algorithm)
			throws CipherException {
		String versionByAlgorithm = getVersionByAlgorithm(algorithm);
		if (!version.equals(versionByAlgorithm)) {
			LOG.error("algorithm not match version");
			throw new CipherException("algorithm:" + algorithm
					+ " not match version:" + version);
		}

	}

	private static String getVersionByAlgorithm(String algorithm)
			throws CipherException {
		if ("AES/CBC/NoPadding".equals(algorithm)) {
			return NEW_CIPHERTEXT_PREFIX_I;
		} else if ("AES/ECB/NoPadding".equals(algorithm)) {
			return NEW_CIPHERTEXT_PREFIX_II;
		}
		else {
			LOG.error("unsupport algorithm");
			throw new CipherException("unsupport algorithm " + algorithm);
		}
	}

	/**
	 * Characters 8 to 39 hold the 32-character UUID after the version. They are uppercased with
	 * Locale.US so they match cache keys and the uppercase hex in file names.
	 */
	private static String getUUID(char[] charArr) {
		return new String(Arrays.copyOfRange(charArr, WKConstants.CryptoStruct.VER_LEN_HEXCHAR,
				WKConstants.CryptoStruct.HEAD_LEN_HEXCHAR)).toUpperCase(
				Locale.US);
	}

	private static String getVersion(char[] charArr) {
		return new String(Arrays.copyOfRange(charArr, 0, WKConstants.CryptoStruct.VER_LEN_HEXCHAR)).toUpperCase(
				Locale.US);
	}

	/**
	 * Resolves the Key for uuID. A cache miss on INIT_UUID returns the root key itself, any other
	 * miss loads runinfo_<uuID>.cfg into a new cached WorkingKey, and a hit reuses the entry. The
	 * root key is passed on so WorkingKey can return it when its file holds the default
	 * passphrase. IOExceptions are logged and wrapped.
	 */
	private static Key getWorkingKeyByUUID(String uuID) throws CipherException {
		 byte[] rootKeyBytes = null;

		 ServerInfoParameter.ServerKey key = null;
		try {
			 rootKeyBytes = PartTake.takeParts();
			 key = new ServerInfoParameter.ServerKey();
			 key.setEncoded(rootKeyBytes);
			
			WorkingKey workingKey = workingKeyMap.get(uuID);
			if (workingKey == null) {
				if (WKConstants.INIT_UUID.equals(uuID)) {
					return key;
				}

				File workKeyFile = newFile(getWorkingKeyDir(),
						getKeyFileByUUID(uuID));
				// A missing path and a directory both count as no key file.
				if (!workKeyFile.exists() || !workKeyFile.isFile()) {
					LOG.error("there is no file for uuid:" + uuID);
					throw new CipherException("there is no file for uuid:"
							+ uuID);
				}

				workingKey = new WorkingKey(workKeyFile.getCanonicalPath(),
						uuID);
				workingKeyMap.put(uuID, workingKey);
			}

			return workingKey.generateWorkingKey(key);
		} catch (IOException e) {
			LOG.error(e);
			throw new CipherException(e);
		}

	}

	private static File newFile(String dir, String path) {
		return new File(dir, path);
	}

	private static String getKeyFileByUUID(String uuID) {
		if (WKConstants.INIT_UUID.equals(uuID)) {
			return WKConstants.INIT_WORKINGKEY_FILE;
		}
		return WKConstants.WORKINGKEY_FILE_PREFIX + uuID
				+ WKConstants.WORKINGKEY_FILE_SUFFIX;
	}

	/**
	 * Lazily falls back to user.dir on first use, which also resets the root-key directory through
	 * setDir.
	 */
	private static synchronized String getWorkingKeyDir() throws IOException {
		if (workingKeyDir == null) {
			setDir(System.getProperty("user.dir"));
		}
		return workingKeyDir;
	}

	/**
	 * Headerless data has a length that is a multiple of 16; a 40-character header leaves a
	 * remainder of 8, for example 32 versus 72.
	 */
	private static boolean isEncryptByOldVer(int encLen) {
		return (encLen % 16 == 0);
	}
	
	/**
	 * Input shorter than eight characters counts as unprefixed.
	 */
	private static boolean checkEncryptedVersion(String encryptedStr) {
		if (encryptedStr.length() < WKConstants.CryptoStruct.VER_LEN_HEXCHAR) {
			return false;
		}
		String strPrefix = encryptedStr.substring(0, WKConstants.CryptoStruct.VER_LEN_HEXCHAR);
		if (!strPrefix.equals(NEW_CIPHERTEXT_PREFIX_I) && !strPrefix.equals(NEW_CIPHERTEXT_PREFIX_II)
				&& !strPrefix.equals(NEW_CIPHERTEXT_PREFIX_III)) {
			return false;
		}

		return true;
	}

	// decrypts with the local KMC key, falls back to the root key on failure
	public static byte[] decryptByWorkingKey(byte[] encrypted, String algorithm)
			throws CipherException {
		if (encrypted == null) {
			return null;
		}

		byte[] result;
		try {

			result = CipherManager.getInstance().decryptV2(encrypted, KeyType.LOCAL, "common_local");
		} catch (com.huawei.bsp.encrypt.cbb.CipherException e) {
			// The fallback always uses CBC, whatever algorithm was passed.
			result = decrypt(encrypted);
			if (result == null) {
				throw new CipherException(e);
			}
		}
		return result;
	}

	/**
	 * Uses the local common_local key with CBC for prefixed input, and returns null on null input
	 * or any CipherException.
	 */
	public static String decryptByWorkingKey(String strSrc) {
		if (strSrc == null) {
			return null;
		}

		String result = null;
		char[] cipherChars = strSrc.toCharArray();
		char[] resultChars;
		try {
			resultChars = decryptKmcByWorkingKey(cipherChars,KeyType.LOCAL,"common_local","AES/CBC/NoPadding");

			if (resultChars != null) {
				result = String.valueOf(resultChars);
				Arrays.fill(resultChars, (char) 0);
			}

		} catch (CipherException e) {
			return null;
		} finally {
			Arrays.fill(cipherChars, (char) 0);
		}

		return result;
	}

}
