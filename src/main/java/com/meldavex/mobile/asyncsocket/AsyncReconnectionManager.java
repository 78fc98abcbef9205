/*
 * After an unexpected break, starts one background thread that sleeps RECONNECT_DELAY ms, then
 * closes the old socket and calls connect. It repeats while the connection is down and
 * reconnection is allowed. The method is synchronized and checks isAlive, so concurrent break
 * reports start at most one thread.
 */
package com.meldavex.mobile.asyncsocket;

import android.util.Log;

/**
 * 断线重连：连接意外断开（异常不为 null）后，只要允许重连，隔一会儿就重新连接，直到连上。
 * connectionBroken(null) 来自主动关闭（AsyncJSONPacketReader.shutdown），不算断线。
 */
public class AsyncReconnectionManager implements AsyncConnectionListener {

	public static final String TAG = AsyncReconnectionManager.class.getName();

	// 每次重连前等待的毫秒数
	private static final int RECONNECT_DELAY = 3000;

	private AsyncConnection mConnection;

	// 重连线程
	private Thread mReconnectionThread;

	public AsyncReconnectionManager(AsyncConnection connection) {
		this.mConnection = connection;
		this.mConnection.addConnectionListener(this);
	}

	@Override
	public void connectionOpened() {
	}

	@Override
	public synchronized void connectionBroken(Exception e) {
		if (e == null || !mConnection.isReconnectionAllowed()) {
			return;
		}
		// 已经在重连
		if (mReconnectionThread != null && mReconnectionThread.isAlive()) {
			return;
		}
		mReconnectionThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!mConnection.isConnected() && mConnection.isReconnectionAllowed()) {
					try {
						Thread.sleep(RECONNECT_DELAY);
					} catch (InterruptedException e) {
						// An interrupt during the wait ends the thread without another attempt.
						return;
					}
					if (!mConnection.isConnected()) {
						Log.v(TAG, "reconnect");
						// 心跳超时时旧 socket 还开着，先关掉
						mConnection.mSocket.close();
						mConnection.connect();
					}
				}
			}
		}, "AsyncReconnection");
		mReconnectionThread.start();
	}

}
