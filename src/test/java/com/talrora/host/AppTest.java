package com.talrora.host;

import com.talrora.activity.MainActivity;
import com.talrora.activity.start.LoginActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simple.eventbus.EventBus;

/**
 * A test of one job: the server stand-in with fresh data and the app started from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected LoginActivity login;

	@Before
	public void startApp() throws Exception {
		App.startServer();
		login = App.launch();
	}

	@After
	public void stopApp() throws Exception {
		App.stop();
		// screens of this test are not destroyed: they must not hear the next test's replies
		Field subscriptions = EventBus.class.getDeclaredField("subscriptions");
		subscriptions.setAccessible(true);
		((List<?>) subscriptions.get(EventBus.getDefault())).clear();
	}

	/** Signs in with the stand-in's sample account. */
	protected MainActivity signIn() {
		return App.signIn(login, "demo", "123456");
	}
}
