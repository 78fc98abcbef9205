/*
 * Checks that the server still answers. A collector for reply id "10012" is registered before the
 * ping is sent, so a fast reply cannot be missed, and then the calling thread waits up to the
 * configured timeout. With no reply it posts the "reconnect" event; the collector is cancelled
 * either way.
 */
package com.meldavex.mobile.asyncsocket.ping;

import android.os.Looper;

import com.meldavex.mobile.asyncsocket.AsyncConfiguration;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacket;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketCollector;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketFilter;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 心跳：发送 {"CmdId":"00012"}，在 getPacketReplyTimeout() 毫秒内等 id 为 "10012" 的应答；
 * 等不到就在 EventBus 上发 "reconnect"，AsyncConnection 把它转成 connectionBroken。
 */
public class AsyncPingManager {

	public static final String TAG = AsyncPingManager.class.getName();

	private AsyncConnection mConnection;

	public AsyncPingManager(AsyncConnection connection) {
		this.mConnection = connection;
	}

	/**
	 * 主线程上调用时（服务的 onStartCommand）换到新线程等应答
	 */
	public void pingMyServer() {
		// Waiting on the main thread would block the UI for the whole timeout, so that case moves
		// to a new thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					ping();
				}
			}, "AsyncPing").start();
		} else {
			ping();
		}
	}

	private void ping() {
		AsyncPacketCollector collector = mConnection.createPacketCollector(new AsyncPacketFilter() {

			@Override
			public boolean accept(AsyncPacket packet) {
				return "10012".equals(packet.getPacketId());
			}
		});

		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00012");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mConnection.sendPacket(new AsyncJSONPacket("00012", obj));

		AsyncPacket reply = collector.nextResult(AsyncConfiguration.getPacketReplyTimeout());
		// Cancelled after the wait so the connection stops feeding this collector.
		collector.cancel();

		if (reply == null) {
			// 服务器没有应答：连接已断
			EventBus.getDefault().post("reconnect", "reconnect");
		}
	}

}
