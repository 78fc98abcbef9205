/*
 * Keeps the app's default AsyncConnection alive from a started Service. onCreate arms a repeating
 * wake-up alarm whose broadcast goes to HeartbeatReceiver. Each later start either pings a live
 * connection or points a dead one at Globle's host and port, subscribes the application's packet
 * listener and connects. onDestroy sets isStop and cancels the alarm through an equal
 * PendingIntent. It then disconnects the same default instance that onStartCommand used.
 */
package com.talrora.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.meldavex.mobile.asyncsocket.AsyncConfiguration;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.AsyncConnectionConfiguration;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacket;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketFilter;
import com.talrora.activity.start.MainApplication;

/**
 * 通讯服务：给默认的 AsyncConnection 配上 Globle 的服务器地址并连接；之后每次启动
 * （HeartbeatReceiver 的心跳闹钟）连着就发心跳，断着就重新连接。
 */
public class ForegroundService extends Service {
	public static boolean isStop = false;	//已退出：心跳不再启动服务
	public static String user_id = "";		//登录用户id
	public static String huawei_token = "";	//华为推送token

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//心跳闹钟，每 getDefaultPingInterval() 秒一次
		long interval = AsyncConfiguration.getDefaultPingInterval() * 1000L;
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// If getDefaultPingInterval returned 30, interval would be 30000 ms: the first broadcast
		// fires 30 s after creation, then every 30 s of elapsed time, waking the device if it
		// sleeps.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, heartbeat());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onDestroy fetches this same default instance, so its disconnect reaches the connection
		// made here.
		AsyncConnection connection = AsyncConnection.getDefaultInstance(this);
		if (connection.isConnected()) {
			connection.ping();
		} else {
			connection.setConnectionConfiguration(new AsyncConnectionConfiguration(Globle.host, Globle.port));
			//应答监听（退出时 cleanup 会清掉，所以每次连接前都注册）：只收 id 为 99999 的应答
			connection.addPacketListener(((MainApplication) getApplication()).getPacketListener(), new AsyncPacketFilter() {
				@Override
				public boolean accept(AsyncPacket packet) {
					return "99999".equals(packet.getPacketId());
				}
			});
			connection.connect();
		}
		// START_STICKY lets the system recreate the service after a kill, so this method runs
		// again and reconnects.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isStop = true;
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(heartbeat());
		AsyncConnection.getDefaultInstance(this).disconnect();
	}

	/**
	 * 发给 HeartbeatReceiver 的广播
	 */
	private PendingIntent heartbeat() {
		// Request code 0, the same explicit Intent and the same flag yield an equal PendingIntent
		// on each call, which lets cancel in onDestroy remove the alarm set in onCreate.
		return PendingIntent.getBroadcast(this, 0, new Intent(this, HeartbeatReceiver.class), PendingIntent.FLAG_IMMUTABLE);
	}
}
