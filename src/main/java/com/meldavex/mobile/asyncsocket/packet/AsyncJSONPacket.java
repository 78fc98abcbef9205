/*
 * Wraps a JSONObject as a packet whose wire bytes are its JSON text in UTF-8.
 */
package com.meldavex.mobile.asyncsocket.packet;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON 数据包：线上的内容就是对象的 JSON 文本（UTF-8），对象之间没有分隔符。
 */
public class AsyncJSONPacket extends AsyncPacket {

	private JSONObject mJsonObject;

	public AsyncJSONPacket(String packetId, JSONObject jsonObject) {
		super(packetId);
		this.mJsonObject = jsonObject;
	}

	public JSONObject getJsonObject() {
		return mJsonObject;
	}

	@Override
	public byte[] toBytes() {
		// Serialized on every call, so later changes to the object show up in the bytes.
		return mJsonObject.toString().getBytes(StandardCharsets.UTF_8);
	}

}
