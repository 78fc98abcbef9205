/*
 * Queues outgoing packets and writes them from one background thread: sendPacket offers to an
 * unbounded queue, and writePackets takes them in order and hands each packet's bytes to the
 * connection's socket. The volatile mDone flag plus the wake packet let shutdown stop a thread
 * that is blocked in take. init starts a new thread only once the old one has ended.
 */
package com.meldavex.mobile.asyncsocket;

import com.meldavex.mobile.asyncsocket.packet.AsyncPacket;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import naga.PacketWriter;

/**
 * 数据包发送：sendPacket 把包放进队列，发送线程依次取出，把包的 JSON 文本写到连接的 NIOSocket。
 * naga 写出前调用 write(ByteBuffer[]) 分帧：JSON 对象之间没有分隔，原样返回。
 */
public class AsyncPacketWriter implements PacketWriter {

	public static final String TAG = AsyncPacketWriter.class.getName();

	// 空包：sendPacket(null) 放入它，只为唤醒阻塞的队列
	private static final AsyncPacket WAKE_PACKET = new AsyncPacket(null) {
		@Override
		public byte[] toBytes() {
			return new byte[0];
		}
	};

	private AsyncConnection mAsyncConnection;

	// 发送队列
	private final BlockingQueue<AsyncPacket> mQueue = new LinkedBlockingQueue<AsyncPacket>();

	// 发送线程
	private Thread mWriterThread;

	/**
	 * The writer thread reads this on each loop while other threads set it, hence volatile; true
	 * makes the loop exit after the next take returns.
	 */
	private volatile boolean mDone;

	public AsyncPacketWriter(AsyncConnection connection) {
		this.mAsyncConnection = connection;
		this.init();
	}

	/**
	 * 发送线程已结束（shutdown 之后）才新开一个；断线重连时旧线程还在，继续用它。
	 */
	public void init() {
		mDone = false;
		if (mWriterThread == null || !mWriterThread.isAlive()) {
			mWriterThread = new Thread(new Runnable() {

				@Override
				public void run() {
					writePackets();
				}
			}, "AsyncPacketWriter");
			mWriterThread.start();
		}
	}

	/**
	 * 数据包入队；null 只唤醒阻塞的队列
	 */
	public boolean sendPacket(AsyncPacket packet) {
		return mQueue.offer(packet == null ? WAKE_PACKET : packet);
	}

	public void shutdown() {
		mDone = true;
		// 唤醒阻塞的队列，发送线程看到 mDone 后退出
		mQueue.offer(WAKE_PACKET);
	}

	public void cleanup() {
		mQueue.clear();
	}

	private void writePackets() {
		try {
			while (!mDone) {
				AsyncPacket packet = mQueue.take();
				// Identity check: the wake packet only unblocks take and writes nothing.
				if (packet != WAKE_PACKET) {
					mAsyncConnection.mSocket.write(packet.toBytes());
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ByteBuffer[] write(ByteBuffer[] byteBuffers) {
		// Buffers pass through unchanged, since each packet's bytes are already the whole message.
		return byteBuffers;
	}

}
