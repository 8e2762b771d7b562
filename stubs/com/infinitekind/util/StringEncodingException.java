// A small replacement for the maker's utility library, which cannot be had: only what the admin tools call.
package com.infinitekind.util;

/** Thrown when text is not in the table format. */
public class StringEncodingException extends Exception {
	public StringEncodingException(String message) {
		super(message);
	}
}
