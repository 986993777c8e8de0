package com.beldatra.serverutil;

import javax.crypto.SecretKey;

/**
 * ServerKey lets the root-key array itself back a Key, so zeroing that array after use wipes the
 * key the ServerKey holds.
 */
class ServerInfoParameter {

	/** the root key; getEncoded() gives a copy, as SecretKeySpec does */
	static class ServerKey implements SecretKey {
		private static final long serialVersionUID = 1L;

		private byte[] encoded;

		/** keeps the given array: clearing it clears the key */
		void setEncoded(byte[] encoded) {
			this.encoded = encoded;
		}

		@Override
		public byte[] getEncoded() {
			return encoded == null ? null : encoded.clone();
		}

		@Override
		public String getAlgorithm() {
			return "AES";
		}

		@Override
		public String getFormat() {
			return "RAW";
		}
	}
}
