/*
 * Wraps android.util.Base64: encode passes straight through, while decode keeps only alphabet
 * letters, using "-_" or "+/" according to URL_SAFE.
 */
package com.jalrino.RunnerSD;

import android.util.Base64;

/**
 * The Base64 of the server protocol; the flags are those of android.util.Base64. Decoding never
 * fails: like android.util.Base64 it skips what is not in the alphabet, and it also leaves out "="
 * and a last letter that cannot make a whole byte, so well-formed text gives the same bytes.
 */
public class ByteCodec {
	public static byte[] encode(byte[] input, int flags) {
		return Base64.encode(input, flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		String extra = (flags & Base64.URL_SAFE) != 0 ? "-_" : "+/";
		StringBuilder letters = new StringBuilder();
		for (byte b : input) {
			char c = (char) (b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || extra.indexOf(c) >= 0)
				letters.append(c);
		}
		// A count of 4n+1 leaves one letter with only 6 bits, e.g. 5 letters, so the fifth is
		// dropped.
		if (letters.length() % 4 == 1)
			letters.setLength(letters.length() - 1);
		return Base64.decode(letters.toString(), flags);
	}

	public static byte[] decode(String input, int flags) {
		return decode(input.getBytes(), flags);
	}
}
