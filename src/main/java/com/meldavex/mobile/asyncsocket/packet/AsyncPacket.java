package com.meldavex.mobile.asyncsocket.packet;

/**
 * 数据包基类：包 id 供监听器和收集器过滤，toBytes 是写到 socket 上的内容。
 */
public abstract class AsyncPacket {

	// 数据包 id（读取器对心跳应答设 "10012"，其余设 "99999"）
	private String mPacketId;

	/**
	 * The id may be null; the app's request packets pass null. Compare ids with
	 * "constant".equals(id).
	 */
	public AsyncPacket(String packetId) {
		this.mPacketId = packetId;
	}

	public String getPacketId() {
		return mPacketId;
	}

	/**
	 * 发送到服务器的字节
	 */
	public abstract byte[] toBytes();

}
