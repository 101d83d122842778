/*
 * Hashes the UTF-8 bytes of a text with MD5 and returns 32 lowercase hex digits.
 */
package com.privinor.util;

import java.security.MessageDigest;

public class MD5Util {
	/**
	 * 文本（UTF-8）的MD5值，小写的十六进制字符串
	 */
	public static String getMD5String(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff avoids a negative value, and %02x keeps the leading zero; for example,
				// byte 0x0a gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
