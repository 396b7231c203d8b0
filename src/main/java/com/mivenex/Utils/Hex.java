/*
 * Parses hex two digits per char; an odd trailing digit is dropped by the halving.
 */
package com.mivenex.Utils;

public class Hex {
	/**
	 * 十六进制串转字节 (0..255)
	 */
	public static char[] hex2char(String hex) {
		char[] k = new char[hex.length() / 2];
		for (int i = 0; i < k.length; i++)
			k[i] = (char) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return k;
	}
}
