package com.talrora.base;

import java.util.Arrays;

/**
 * 全局设置和字节工具：服务器地址（系统属性 gps.host、gps.port、gps.http.port 可改）、登录密码
 */
public class Globle {
	// 服务器地址
	public static String host = System.getProperty("gps.host", "localhost");
	// TCP 端口
	public static int port = Integer.getInteger("gps.port", 9527);
	// HTTP 端口
	public static int httpPort = Integer.getInteger("gps.http.port", 9528);
	// 设备图片
	public static String baseImgUrl = "http://" + host + ":" + httpPort + "/img/";
	// 发送短信验证码
	public static String smsurl = "http://" + host + ":" + httpPort + "/sms?mobile=";
	// 登录时输入的密码
	public static String password = "";

	/**
	 * 从 from 起查找 pattern 在 data 中的位置，找不到（或 data 为 null、from 小于 0）返回 -1
	 */
	public static int Search(byte[] data, int from, byte[] pattern) {
		// A null pattern is not checked and throws below.
		if (data == null || from < 0) {
			return -1;
		}
		// i stops at data.length - pattern.length so data[i + j] stays in bounds. Example: data of
		// 5 and pattern of 2 tries i = from..3. An empty pattern matches at from.
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * data 从 from 起（含）到末尾的字节
	 */
	public static byte[] byteArrayRight(byte[] data, int from) {
		// from must lie in 0..data.length; from == data.length gives an empty array.
		return Arrays.copyOfRange(data, from, data.length);
	}
}
