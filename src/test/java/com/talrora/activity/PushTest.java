/*
 * Exercises push handling by broadcasting, to the app's own package, the intents the push service
 * would deliver. push sends a message broadcast, expects Activity_Dial to be started, and builds
 * that screen from the recorded intent. click sends a notification-open broadcast and idles the
 * main looper so it is handled. The first test also checks the token format and that the sound
 * loops. The second checks that a notification is cleared only when its id comes with the click.
 */
package com.talrora.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.bradalia.R;
import com.talrora.activity.start.MainApplication;
import com.talrora.base.ForegroundService;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Huawei push: the token, push messages (the ringing dial screen) and opened notifications. */
public class PushTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aPushMessageRingsAndTheNextOneReplacesTheScreen() {
		// The token must be 32 lowercase hex characters, and the token itself is the failure
		// message.
		assertTrue(ForegroundService.huawei_token, ForegroundService.huawei_token.matches("[0-9a-f]{32}"));
		signIn();
		// Reset to 0 so that a non-zero value afterwards proves playing the sound set it.
		MainApplication.streamId = 0;
		Activity_Dial first = push();
		assertTrue(App.screen(first).contains("您有新的任务"));
		// A SoundPool loop value of -1 repeats the sound until it is stopped.
		assertEquals(-1, shadowOf(MainApplication.sound).getResourcePlaybacks(R.raw.sound).get(0).loop);
		assertTrue(MainApplication.streamId != 0);

		Activity_Dial second = push();
		// The second message finishes the first dial screen, so only one screen stays open.
		assertTrue(first.isFinishing());
		assertFalse(second.isFinishing());
	}

	@Test
	public void anOpenedNotificationIsCleared() {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Posted with id 7; click(0) sends no id, so this notification must still be there after
		// it.
		manager.notify(7, new Notification.Builder(app, "push").setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("新任务").build());
		click(0);
		assertNotNull("no id: nothing cleared", shadowOf(manager).getNotification(7));
		click(7);
		assertNull(shadowOf(manager).getNotification(7));
	}

	/** A push message, as the push service hands it to the app; returns the screen it opens. */
	private Activity_Dial push() {
		Intent intent = new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName());
		intent.putExtra("msg_data", "{\"task\":\"1\"}".getBytes(StandardCharsets.UTF_8));
		app.sendBroadcast(intent);
		// The result is not checked; the class assertion below fails if nothing was started.
		App.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 2000);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_Dial.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started intent, so the activity is built from that intent
		// here.
		return Robolectric.buildActivity(Activity_Dial.class, started).setup().get();
	}

	/** The user opens a notification of the push service (id 0: none given). */
	private void click(int notifyId) {
		Intent intent = new Intent("com.huawei.android.push.intent.CLICK").setPackage(app.getPackageName());
		// With id 0 the extra is left out entirely rather than sent as 0.
		if (notifyId != 0) intent.putExtra("pushNotifyId", notifyId);
		intent.putExtra("pushMsg", "新任务");
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before the caller checks the notification.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
