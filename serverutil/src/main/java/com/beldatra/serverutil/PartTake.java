package com.beldatra.serverutil;

/** the built-in AES-128 root key, kept in two parts */
final class PartTake {

	private static final byte[] PART_ONE = {(byte) 0xD2, 0x4E, 0x78, (byte) 0xF2, (byte) 0x9E, (byte) 0xDD, 0x0A, 0x4C,
			(byte) 0x91, 0x10, 0x3B, (byte) 0x9A, 0x44, 0x28, 0x69, (byte) 0xF2};

	private static final byte[] PART_TWO = {(byte) 0x90, (byte) 0x90, (byte) 0xBD, 0x4D, (byte) 0x88, (byte) 0xDD, 0x06,
			(byte) 0xFC, 0x3D, (byte) 0xFE, 0x79, (byte) 0x87, 0x5B, (byte) 0xC6, 0x64, 0x40};

	private PartTake() {
	}

	/** a new array on every call: callers clear it after use */
	static byte[] takeParts() {
		// The key is the XOR of the two parts byte by byte, so both arrays must keep the same
		// length. Two 16-byte parts give a 16-byte key.
		byte[] key = new byte[PART_ONE.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (PART_ONE[i] ^ PART_TWO[i]);
		}
		return key;
	}
}
