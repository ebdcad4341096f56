// Stand-in for the maker's PinEncoder (sys4 library, not available): the PIN's MD5 digest, as 32 hex characters.
package de.norlalin.sys4.lib;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PinEncoder {

	private final String pin;

	public PinEncoder(String pin) {
		this.pin = pin;
	}

	public byte[] encodeBytes() {
		try {
			return MessageDigest.getInstance("MD5").digest(pin.getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encode() {
		StringBuilder hex = new StringBuilder();
		for (byte b : encodeBytes()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
