/*
 * Checks the update flow after sign-in: when the server reports a newer version, the main screen
 * asks, and a yes starts UpdataService with the download url. A successful download opens the
 * package installer on the downloaded file, while a failed one shows a toast and opens nothing.
 * The third test restarts the server with its data file's version set to 3 and checks that no
 * prompt appears. yes waits for the prompt by its message text and confirms it.
 */
package com.talrora.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.bradalia.R;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.talrora.base.Globle;
import com.talrora.base.UpdataService;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.TrackingServer;

public class NewVersionTest extends AppTest {
	/**
	 * The application context is used so that services and activities started from any screen can
	 * be peeked.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void downloadsTheNewVersionAndOpensTheInstaller() throws Exception {
		MainActivity main = signIn();
		yes(main);
		Intent service = shadowOf(app).peekNextStartedService();
		assertEquals(UpdataService.class.getName(), service.getComponent().getClassName());
		// The url is built from Globle.httpPort, the same port the server is started on in the
		// third test.
		assertEquals("http://localhost:" + Globle.httpPort + "/app.apk", service.getStringExtra("url"));
		App.runServices();
		assertTrue(App.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		// An APK is a zip archive, and zip files begin with the bytes "PK", so this checks that
		// the file on disk holds the real download.
		assertEquals("PK", new String(apk, 0, 2, "US-ASCII"));
	}

	@Test
	public void aFailedDownloadOpensNoInstaller() throws Exception {
		MainActivity main = signIn();
		yes(main);
		// The server is stopped before the service runs, so the download fails.
		App.server.stop();
		App.runServices();
		assertTrue(App.idleUntil(() -> ShadowToast.showedToast("下载失败"), 5000));
		assertNull(shadowOf(app).peekNextStartedActivity());
		// the link comes back before the next test
		App.startServer();
		assertTrue(App.idleUntil(AsyncConnection.getDefaultInstance(app)::isConnected, 10000));
	}

	@Test
	public void noPromptWhenTheServersVersionIsNotNewer() throws Exception {
		// Stops the running app and server so a new server with altered data can take the same
		// ports.
		App.stop();
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8"));
		File same = File.createTempFile("data", ".json");
		// Only the version field changes; the rest of the data stays as the other tests use it.
		Files.write(same.toPath(), data.put("version", 3).toString().getBytes("UTF-8"));
		App.server = new TrackingServer(same);
		App.server.start(Globle.port, Globle.httpPort);
		same.delete();
		login = App.launch();
		MainActivity main = signIn();
		// Waiting for 货车01 shows that the main screen has had its replies, so a missing prompt is
		// not just a late one.
		assertTrue(App.idleUntil(() -> App.screen(main).contains("货车01"), 5000));
		// Only the message of the latest alert dialog is compared, since another dialog may be the
		// latest one.
		assertNotEquals(main.getString(R.string.newversion),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	/** Waits for the new-version prompt and answers yes (the dialog handles the click on the main looper). */
	private static void yes(MainActivity main) {
		String message = main.getString(R.string.newversion);
		assertTrue(App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result is not checked; the wait just gives the service start up to 2 s to appear
		// before callers peek it.
		App.idleUntil(() -> shadowOf(main).peekNextStartedService() != null, 2000);
	}
}
