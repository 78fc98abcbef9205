package com.talrora.host;

import com.talrora.activity.MainActivity;
import com.talrora.activity.start.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the server stand-in on this machine, then the app's launcher under
 * Robolectric as the manifest declares it. With -Dapp.user and -Dapp.password it signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		// The server must be up before launch, or the app has nothing to connect to.
		App.startServer();
		try {
			LoginActivity login = App.launch();
			System.out.println("=== " + login.getClass().getSimpleName() + " ===\n" + App.screen(login));
			String user = System.getProperty("app.user");
			// Without app.user, only the login screen is printed. A missing app.password counts as
			// empty.
			if (user != null) {
				MainActivity main = App.signIn(login, user, System.getProperty("app.password", ""));
				System.out.println("=== " + main.getClass().getSimpleName() + " ===\n" + App.screen(main));
			}
		} finally {
			// Runs even when launch or sign-in throws, so the server's ports are freed.
			App.stop();
		}
	}
}
