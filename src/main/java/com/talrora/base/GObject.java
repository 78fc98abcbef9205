/*
 * Joins byte arrays, treating a null first array as an empty start.
 */
package com.talrora.base;

import java.util.Arrays;

public class GObject {
	/**
	 * 连接两个字节数组；a 为 null（第一次读取）时返回 b
	 */
	public static byte[] arraycat(byte[] a, byte[] b) {
		if (a == null) {
			return b;
		}
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
