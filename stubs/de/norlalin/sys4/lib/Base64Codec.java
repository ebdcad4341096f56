// Stand-in for the maker's Base64Codec (sys4 library, not available): plain Base64 over android.util.Base64.
package de.norlalin.sys4.lib;

import android.util.Base64;

public class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	public static byte[] decode(byte[] data, int offset, int length) {
		return Base64.decode(data, offset, length, Base64.DEFAULT);
	}
}
