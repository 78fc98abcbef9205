/*
 * Tests the change-password screen opened from the side menu. A valid change finishes the screen
 * with 操作成功, and a fresh login with the new password then reaches the device list showing 货车01.
 * Mismatched new passwords are refused with a toast. A wrong old password produces 原密码错误 and
 * leaves the screen open.
 */
package com.talrora.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bradalia.R;
import com.talrora.activity.start.LoginActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Activity_PasswordTest extends AppTest {
	@Test
	public void changesThePasswordFromTheSideMenu() throws Exception {
		Activity_Password screen = open(signIn());
		fill(screen, "123456", "654321", "654321");
		screen.findViewById(R.id.submitbutton).performClick();
		// The screen finishes only after the server's reply, so finishing is awaited.
		assertTrue(App.idleUntil(screen::isFinishing, 5000));
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

		LoginActivity again = App.launch();
		// Signing in with the new password checks that the change took effect on the server side.
		MainActivity main = App.signIn(again, "demo", "654321");
		assertTrue(App.idleUntil(() -> App.screen(main).contains("货车01"), 5000));
	}

	@Test
	public void refusesUnequalNewPasswordsAndAWrongOldOne() {
		Activity_Password screen = open(signIn());
		fill(screen, "123456", "654321", "654322");
		screen.findViewById(R.id.submitbutton).performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		fill(screen, "111111", "654321", "654321");
		screen.findViewById(R.id.submitbutton).performClick();
		// showedToast looks at every toast shown so far, not just the latest one.
		assertTrue(App.idleUntil(() -> ShadowToast.showedToast("原密码错误"), 5000));
		assertFalse(screen.isFinishing());
	}

	/** The side menu's change-password item. */
	private static Activity_Password open(MainActivity main) {
		// Waits for 货车01 so the main screen has loaded before the menu is opened.
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.pwdchenge).performClick();
		return App.next(main, Activity_Password.class);
	}

	/**
	 * Each call overwrites all three fields, so a second attempt in the same test uses only the
	 * new values.
	 */
	private static void fill(Activity_Password screen, String old, String pwd1, String pwd2) {
		((EditText) screen.findViewById(R.id.old_pwd)).setText(old);
		((EditText) screen.findViewById(R.id.newpwd)).setText(pwd1);
		((EditText) screen.findViewById(R.id.renewpwd)).setText(pwd2);
	}
}
