/*
 * Exercises the sign-in screen through AppTest's login field: a successful sign-in reaching the
 * device list, the remember-password box deciding what a fresh launch fills in, and the refusals
 * for an empty field or a wrong password.
 */
package com.talrora.activity.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
	@Test
	public void signsInAndShowsTheDevices() {
		MainActivity main = signIn();
		// The device list fills asynchronously, so wait for the first device before checking for
		// the last one.
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		assertTrue(App.screen(main), App.screen(main).contains("摩托04"));
	}

	@Test
	public void remembersNameAndPasswordOnlyWhenChecked() throws Exception {
		// Ticking the box before signIn makes its credentials, demo and 123456, come back on the
		// next launch.
		login.findViewById(R.id.ll_re_pwd).performClick();
		signIn();
		LoginActivity next = App.launch();
		assertEquals("demo", text(next, R.id.edt_username));
		assertEquals("123456", text(next, R.id.edt_password));
		assertTrue(((CheckBox) next.findViewById(R.id.check_box)).isChecked());

		// Unticking and signing in again clears the stored values, so the third launch starts with
		// empty fields and an unticked box.
		next.findViewById(R.id.ll_re_pwd).performClick();
		next.findViewById(R.id.btn_login).performClick();
		LoginActivity third = App.launch();
		assertEquals("", text(third, R.id.edt_username));
		assertEquals("", text(third, R.id.edt_password));
		assertFalse(((CheckBox) third.findViewById(R.id.check_box)).isChecked());
	}

	@Test
	public void refusesAnEmptyFieldAndAWrongPassword() {
		((EditText) login.findViewById(R.id.edt_username)).setText("demo");
		// Only the name is set, so the empty password is caught before any request is made.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入用户名或密码", ShadowToast.getTextOfLatestToast());
		assertNull("nothing sent", ShadowDialog.getLatestDialog());

		((EditText) login.findViewById(R.id.edt_password)).setText("654321");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password needs a server reply, so wait for the toast; then no activity was
		// started and the login screen stays open.
		assertTrue(App.idleUntil(() -> ShadowToast.showedToast("用户名或者密码错误"), 5000));
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	private static String text(LoginActivity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}
}
