/*
 * Buffers the packets a filter accepts so that a waiting thread can fetch them: the reader thread
 * pushes through processPacket, a waiter pulls with nextResult, and cancel detaches it from the
 * connection.
 */
package com.meldavex.mobile.asyncsocket.packet;

import com.meldavex.mobile.asyncsocket.AsyncConfiguration;
import com.meldavex.mobile.asyncsocket.AsyncConnection;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 数据包收集器：把过滤器接受的数据包放进有界队列（满了丢掉最旧的），等待者用 nextResult 取。
 * 由 AsyncConnection.createPacketCollector 创建，用完 cancel。
 */
public class AsyncPacketCollector {

	private AsyncConnection mConnection;

	private AsyncPacketFilter mPacketFilter;

	private ArrayBlockingQueue<AsyncPacket> mResultQueue;

	public AsyncPacketCollector(AsyncConnection connection, AsyncPacketFilter packetFilter) {
		this.mConnection = connection;
		this.mPacketFilter = packetFilter;
		this.mResultQueue = new ArrayBlockingQueue<AsyncPacket>(AsyncConfiguration.getPacketCollectorSize());
	}

	/**
	 * 从连接上移除，不再收集
	 */
	public void cancel() {
		mConnection.removePacketCollector(this);
	}

	/**
	 * 等待下一个数据包，超时返回 null
	 *
	 * @param timeout 毫秒
	 */
	public AsyncPacket nextResult(long timeout) {
		try {
			return mResultQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * 读取器线程调用：接受的数据包入队，队列满时丢掉最旧的
	 */
	public void processPacket(AsyncPacket packet) {
		if (mPacketFilter.accept(packet)) {
			// When the queue is full, poll drops the oldest entry and offer is retried, so the
			// newest packet always gets in; e.g. capacity 2 holding A,B plus C leaves B,C.
			while (!mResultQueue.offer(packet)) {
				mResultQueue.poll();
			}
		}
	}

}
