package com.talrora.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketCollector;
import com.talrora.activity.MainActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Connection upkeep: the heartbeat alarm and reconnecting to a restarted server. */
public class ConnectionTest extends AppTest {
	/**
	 * This is the same application that App uses for the default connection.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void heartbeatAndReconnectKeepTheLink() throws Exception {
		AsyncConnection connection = AsyncConnection.getDefaultInstance(app);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm heartbeat = alarms.peekNextScheduledAlarm();
		assertEquals(15000, heartbeat.interval);
		// The collector is created before the alarm fires, so a quick answer is not missed.
		AsyncPacketCollector pong = connection.createPacketCollector(p -> "10012".equals(p.getPacketId()));
		alarms.fireAlarm(heartbeat);
		// Firing the alarm only queues a service start; runServices creates and runs it.
		assertTrue(App.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 2000));
		App.runServices();
		assertNotNull("the server answers the heartbeat", pong.nextResult(5000));
		pong.cancel();

		App.server.stop();
		// Waiting for the drop first makes the next wait prove a real reconnect.
		assertTrue(App.idleUntil(() -> !connection.isConnected(), 5000));
		App.startServer();
		assertTrue(App.idleUntil(connection::isConnected, 10000));
		MainActivity main = signIn();
		assertTrue(App.idleUntil(() -> App.screen(main).contains("货车01"), 5000));
	}
}
