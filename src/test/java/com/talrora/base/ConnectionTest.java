package com.talrora.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.bradalia.R;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketCollector;
import com.talrora.activity.MainActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connection upkeep: the heartbeat alarm, reconnecting to a restarted server, exit. */
public class ConnectionTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void heartbeatAndReconnectKeepTheLink() throws Exception {
		AsyncConnection connection = AsyncConnection.getDefaultInstance(app);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm heartbeat = alarms.peekNextScheduledAlarm();
		assertEquals(15000, heartbeat.interval);
		AsyncPacketCollector pong = connection.createPacketCollector(p -> "10012".equals(p.getPacketId()));
		alarms.fireAlarm(heartbeat);
		assertTrue(App.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 2000));
		App.runServices();
		assertNotNull("the server answers the heartbeat", pong.nextResult(5000));
		pong.cancel();

		App.server.stop();
		assertTrue(App.idleUntil(() -> !connection.isConnected(), 5000));
		App.startServer();
		assertTrue(App.idleUntil(connection::isConnected, 10000));
		MainActivity main = signIn();
		assertTrue(App.idleUntil(() -> App.screen(main).contains("货车01"), 5000));
	}

	@Test
	public void exitAsksThenDisconnectsAndStopsTheService() {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		AsyncConnection connection = AsyncConnection.getDefaultInstance(app);
		exit(main, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(connection.isConnected());
		assertFalse(main.isFinishing());

		exit(main, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertFalse(connection.isConnected());
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(ForegroundService.class.getName(), stopped.getComponent().getClassName());
	}

	/** The side menu's exit item, answered with the given button. */
	private static void exit(MainActivity main, int button) {
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		App.settle();
	}
}
