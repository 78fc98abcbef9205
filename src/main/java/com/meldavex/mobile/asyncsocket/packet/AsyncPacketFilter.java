/*
 * Predicate that decides which packets a listener or collector receives.
 */
package com.meldavex.mobile.asyncsocket.packet;

/**
 * 数据包过滤器：决定一个数据包是否交给监听器或收集器。
 */
public interface AsyncPacketFilter {

	boolean accept(AsyncPacket packet);

}
