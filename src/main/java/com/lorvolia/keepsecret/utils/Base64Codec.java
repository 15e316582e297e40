package com.lorvolia.keepsecret.utils;

/**
 * Class containing static methods for Base64 encoding and decoding.
 * 
 */
public final class Base64Codec {

	/**
	 * The system line separator.
	 */
	private static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	private static final char[] ALPHABET;

	/**
	 * Translates a Base64 value to either its 6-bit reconstruction value or a
	 * negative number indicating some other meaning.
	 **/
	private static final byte[] DECODE_TABLE;

	static {
		int i;
		// BASE64 Table A-Za-z0-9+/
		{
			ALPHABET = new char[64];
			int j = 0;
			for (i = 'A'; i <= 'Z'; i++) {
				ALPHABET[j++] = (char) i;
			}
			for (i = 'a'; i <= 'z'; i++) {
				ALPHABET[j++] = (char) i;
			}
			for (i = '0'; i <= '9'; i++) {
				ALPHABET[j++] = (char) i;
			}
			ALPHABET[j++] = '+';
			ALPHABET[j++] = '/';
		}

		// Decode table
		{
			DECODE_TABLE = new byte[128];
			for (i = 0; i < DECODE_TABLE.length; i++) {
				DECODE_TABLE[i] = -1;
			}
			for (i = 0; i < 64; i++) {
				DECODE_TABLE[ALPHABET[i]] = (byte) i;
			}
		}
	}

	/**
	 * 将原始数据编码为base64编码
	 */
	public static char[] encode(byte[] data) {
		int inputLength = data.length;
		int len = ((inputLength << 2) + 2) / 3; // output length without padding
		char[] base64 = new char[((inputLength + 2) / 3) << 2]; // with padding

		int inputEnd = inputLength;
		int ip = 0;
		int op = 0;

		while (ip < inputEnd) {
			int b0 = data[ip++] & 0xff;
			int b1 = ip < inputEnd ? data[ip++] & 0xff : 0;
			int b2 = ip < inputEnd ? data[ip++] & 0xff : 0;

			int o0 = b0 >>> 2;
			int o1 = ((b0 & 3) << 4) | (b1 >>> 4);
			int o2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
			int o3 = b2 & 0x3f;

			base64[op++] = ALPHABET[o0];
			base64[op++] = ALPHABET[o1];
			base64[op] = op < len ? ALPHABET[o2] : '=';
			op++;
			base64[op] = op < len ? ALPHABET[o3] : '=';
			op++;
		}
		return base64;
	}

	/**
	 * Decodes a Base64 encoded stream into its binary reconstruction
	 * 
	 * @param data
	 *            The Base64 encoded data to decode.
	 * @return An array containing the binary reconstruction of the input.
	 */
	public static byte[] decode(String data) {

		char[] in = data.toCharArray();

		int iOff = 0;
		int iLen = in.length;

		if (iLen % 4 != 0) {
			throw new IllegalArgumentException(
					"Length of Base64 encoded input string is not a multiple of 4.");
		}
		while (iLen > 0 && in[iOff + iLen - 1] == '=') {
			iLen--;
		}

		int oLen = (iLen * 3) / 4;
		byte[] out = new byte[oLen];
		int ip = iOff;
		int iEnd = iOff + iLen;
		int op = 0;

		while (ip < iEnd) {

			int i0 = in[ip++];
			int i1 = in[ip++];
			int i2 = ip < iEnd ? in[ip++] : 'A';
			int i3 = ip < iEnd ? in[ip++] : 'A';

			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");
			}

			int b0 = DECODE_TABLE[i0];
			int b1 = DECODE_TABLE[i1];
			int b2 = DECODE_TABLE[i2];
			int b3 = DECODE_TABLE[i3];

			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
				throw new IllegalArgumentException(
						"Illegal character in Base64 encoded data.");
			}

			int o0 = (b0 << 2) | (b1 >>> 4);
			int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
			int o2 = ((b2 & 3) << 6) | b3;

			out[op++] = (byte) o0;
			if (op < oLen) {
				out[op++] = (byte) o1;
			}
			if (op < oLen) {
				out[op++] = (byte) o2;
			}
		}
		return out;
	}
}
