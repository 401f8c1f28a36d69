package com.jalrino.RunnerSD;

import android.util.Base64;

/** The Base64 of the server protocol; the flags are those of android.util.Base64. */
public class ByteCodec {
	public static byte[] encode(byte[] input, int flags) {
		return Base64.encode(input, flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		return Base64.decode(input, flags);
	}

	public static byte[] decode(String input, int flags) {
		return Base64.decode(input, flags);
	}
}
