package com.talrora.activity.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrora.activity.MainActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;

public class LoginActivityTest extends AppTest {
	@Test
	public void signsInAndShowsTheDevices() {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		assertTrue(App.screen(main), App.screen(main).contains("摩托04"));
	}
}
