/*
 * Callback for each incoming packet; implementations cast the Object argument themselves.
 */
package com.meldavex.mobile.asyncsocket.packet;

/**
 * 数据包监听器：读取器在自己的通知线程上调用，参数是 AsyncPacket。
 */
public interface AsyncPacketListener {

	void processPacket(Object packet);

}
