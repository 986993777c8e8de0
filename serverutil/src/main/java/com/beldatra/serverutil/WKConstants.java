/*
 * Holds the names, patterns and header lengths that ServerUtility and WorkingKey share for finding
 * runinfo key files and splitting ciphertext headers.
 */
package com.beldatra.serverutil;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.regex.Pattern;

class WKConstants {

	public static final String WORKINGKEY_DIR = "/runinfos/";

	public static final String WORKINGKEY_FILE_PREFIX = "runinfo_";

	public static final String WORKINGKEY_FILE_SUFFIX = ".cfg";

	public static final String INIT_WORKINGKEY_FILE = "runinfo.cfg";

	/**
	 * UUID used for headerless data; it maps to runinfo.cfg instead of a runinfo_<UUID>.cfg file.
	 */
	public static final String INIT_UUID = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	public static final String VERSION_RESERVED = "0000";
	public static final String PADDING_ONEZERO = "00";
	public static final String PADDING_NORMAL = "01";
	public static final String PADDING_NONE = "02";
	public static final String AES128_ECB = "12";
	public static final String AES128_CBC = "13";
	// version code for AES256 CBC
	public static final String AES256_CBC = "1B";

	/** accepts the working key files runinfo.cfg and runinfo_<UUID>.cfg */
	public static final FileFilter WORKINGKEY_FILTER = new FileFilter() {

		@Override
		public boolean accept(File file) {
			// The empty alternative matches runinfo.cfg. Otherwise the name needs an underscore
			// followed by exactly 32 uppercase hex characters; lowercase hex is rejected.
			return file.isFile()
					&& Pattern.matches("runinfo(|_[0-9A-F]{32})\\" + WORKINGKEY_FILE_SUFFIX,
							file.getName());

		}

	};

    public static final Comparator<File> WORKINGKEY_COMPARATOR = new Comparator<File>(){

		@Override
		public int compare(File aFile,File bFile){
			// Plain name order, so runinfo.cfg sorts before every runinfo_ file because '.'
			// precedes '_'.
			return aFile.getName().compareTo(bFile.getName());
		}

    };

	public class CryptoStruct{
		/*=== lengths of the ciphertext header ===*/
		public static final int HEAD_LEN_BYTE = 20;
		public static final int VER_LEN_HEXCHAR = 8;
		public static final int UUID_LEN_HEXCHAR = 32;
		/**
		 * Version characters plus UUID characters, 8 + 32 = 40, which is the hex form of the
		 * 20-byte header.
		 */
		public static final int HEAD_LEN_HEXCHAR = 40;
	}
	
}
