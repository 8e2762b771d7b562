// A small replacement for the maker's utility library, which cannot be had: only what the admin tools call.
package com.infinitekind.util;

import java.util.HexFormat;

public class StringUtils {
	/** Returns two hex characters for each byte, with no separators. */
	public static String encodeHex(byte[] data, boolean upperCase) {
		HexFormat hex = HexFormat.of();
		return (upperCase ? hex.withUpperCase() : hex).formatHex(data);
	}
}
