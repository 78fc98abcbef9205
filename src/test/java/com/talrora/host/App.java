package com.talrora.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bradalia.R;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.talrora.activity.MainActivity;
import com.talrora.activity.start.LoginActivity;
import com.talrora.base.Globle;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.TrackingServer;

/**
 * The host's part, for the start command and the tests: starts the server stand-in, starts what the
 * app asks the system to start (activities, services), idles the main looper. The app's own code
 * makes every call.
 */
public final class App {
	/**
	 * Replaced by each startServer call and set to null by stop.
	 */
	public static TrackingServer server;
	/**
	 * Keyed by class name so that a service started again gets its start command without a second
	 * create.
	 */
	private static final Map<String, ServiceController<?>> services = new HashMap<>();

	private App() {}

	public static void startServer() throws Exception {
		// Each start reads the data file afresh, so every test begins with the same data.
		server = new TrackingServer(new File("stubs/server/data.json"));
		server.start(Globle.port, Globle.httpPort);
	}

	/** Ends what a test started: the app's connection (as its exit does) and the server. */
	public static void stop() {
		// The default connection outlives a test; without disconnecting it and dropping its
		// listeners, the next test would get this test's socket and handlers.
		AsyncConnection connection = AsyncConnection.getDefaultInstance(RuntimeEnvironment.getApplication());
		connection.disconnect();
		connection.clearPacketListener();
		// The map is static; clearing it makes the next test create its services anew.
		services.clear();
		if (server != null) server.stop();
		server = null;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Runs the tasks queued on the main looper, where replies from other threads are
			// posted.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			// The time is checked after the condition, so the condition is tried at least once
			// even when millis is 0.
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt counts as running out of time.
				return false;
			}
		}
	}

	/** Idles for a while so that replies already on their way arrive. */
	public static void settle() {
		// The condition never holds, so this always idles the full 600 ms.
		idleUntil(() -> false, 600);
	}

	/** Starts (creating it first if it is not running) and stops each service as the app asked since the last call. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		// Takes the started intents in order until none are left, so two starts of one service
		// give two start commands.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<?> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			// Every start command gets flags 0 and start id 1.
			service.withIntent(intent).startCommand(0, 1);
		}
		// Stops are handled after all starts. A stop for a service this map does not hold is
		// ignored.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<?> service = services.remove(intent.getComponent().getClassName());
			if (service != null) service.destroy();
		}
	}

	/** Starts the launcher screen as the manifest declares it, with the services it starts. */
	public static LoginActivity launch() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		runServices();
		AsyncConnection connection = AsyncConnection.getDefaultInstance(login);
		// Returns after 10 s even if still unconnected; the result is not checked here.
		idleUntil(connection::isConnected, 10000);
		return login;
	}

	/** Builds the activity that the given one started last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		return nextController(from, cls).get();
	}

	/** As next, but returns the controller, so that a test can recreate or destroy the screen as the system does. */
	public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
		// This takes the intent off the queue, so each call sees the next started activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if nothing was started or a different screen was.
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Signs in through the login screen and returns the main screen it opens. */
	public static MainActivity signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.edt_username)).setText(user);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// Only peeks, so that next can still take the intent.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		MainActivity main = next(login, MainActivity.class);
		// Lets the main screen's first replies arrive before the caller reads it.
		settle();
		return main;
	}

	/** Picks the time minutesAgo in the date-time dialog that the view opens; returns it as the screens write it. */
	public static String pickTime(View timeView, int minutesAgo) {
		timeView.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		// Calendar.add carries over into earlier hours, days and months, e.g. 300 minutes ago at
		// 02:00 is 21:00 the day before.
		c.add(Calendar.MINUTE, -minutesAgo);
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		((TimePicker) dialog.findViewById(R.id.timePicker1)).setHour(c.get(Calendar.HOUR_OF_DAY));
		((TimePicker) dialog.findViewById(R.id.timePicker1)).setMinute(c.get(Calendar.MINUTE));
		// The setstart button confirms the picked time; the dialog must close on it.
		dialog.findViewById(R.id.setstart).performClick();
		if (dialog.isShowing()) throw new AssertionError("the time dialog stays open");
		// Calendar months count from 0, hence the +1. Fields are not zero-padded, so hour 8 and
		// minute 5 give "8:5".
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " "
				+ c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	/** The texts a person sees on the screen, one line each. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Views that are invisible or gone are skipped, together with all their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty EditText is read as its hint, as it shows on screen.
			if (text.length() == 0 && view instanceof EditText) text = ((EditText) view).getHint();
			// Text that is empty or only spaces gives no line.
			if (text != null && text.toString().trim().length() > 0) out.append(text.toString().trim()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}
}
