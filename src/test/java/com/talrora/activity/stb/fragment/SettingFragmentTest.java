/*
 * Tests SettingFragment, reached through MainActivity's carsetting button: reading the values,
 * changing a switch or a number through its dialog, and seeing the change on a fresh screen. open
 * signs in once per test and keeps main; each call opens a new MainStbActivity and replaces view
 * with its fragment's view. The cut-off switch asks for the sign-in password, and a change sent
 * over a separate socket shows up when the details are fetched again.
 */
package com.talrora.activity.stb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.base.Globle;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.net.Socket;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Device settings: MainActivity's 设置 button opens the device screen on the SettingFragment tab. */
public class SettingFragmentTest extends AppTest {
	private MainActivity main;
	private android.view.View view;

	/** Opens the settings of 货车01 (a fresh screen each time) and waits for its 00032 values. */
	private void open() {
		// Reusing main means a second open reads the values back from the server, not from the
		// earlier screen.
		if (main == null) {
			main = signIn();
			App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		}
		main.findViewById(R.id.carsetting).performClick();
		MainStbActivity stb = App.next(main, MainStbActivity.class);
		for (android.app.Fragment f : stb.getFragmentManager().getFragments())
			if (f instanceof SettingFragment) view = f.getView();
		// The speed label shows a bare km/h until the reply fills in the number.
		App.idleUntil(() -> !text(R.id.speedtext).equals("km/h"), 5000);
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private boolean on(int id) {
		return ((Checkable) view.findViewById(id)).isChecked();
	}

	/** Clicks the view and returns the dialog it opens. */
	private AlertDialog dialog(int id) {
		// Comparing with the dialog that was latest before the click proves that this click opened
		// a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		view.findViewById(id).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg != before && dlg.isShowing());
		return dlg;
	}

	/** Types into the value dialog the view opens and confirms it. */
	private String enter(int id, String value) {
		AlertDialog dlg = dialog(id);
		// The value dialog's content view is the EditText itself; its text before typing is
		// returned, so callers can check the value it offered.
		EditText edit = (EditText) org.robolectric.Shadows.shadowOf(dlg).getView();
		String shown = edit.getText().toString();
		edit.setText(value);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shown;
	}

	@Test
	public void showsChangesAndKeepsTheSettings() {
		open();
		assertEquals("80km/h", text(R.id.speedtext));
		assertEquals("11V", text(R.id.vtext));
		assertFalse(on(R.id.switch2));
		assertTrue(on(R.id.switch3));

		view.findViewById(R.id.switch3).performClick(); // 震动报警 off
		// The dialog offered the current speed of 80 before 100 was typed.
		assertEquals("80", enter(R.id.exspeed, "100"));
		assertTrue(App.idleUntil(() -> text(R.id.speedtext).equals("100km/h"), 5000));

		open();
		assertEquals("100km/h", text(R.id.speedtext));
		// After reopening, the speed and 震动报警 changes are both kept, and switch4 is still on.
		assertFalse(on(R.id.switch3));
		assertTrue(on(R.id.switch4));
	}

	@Test
	public void theCutOffAsksForTheSignInPassword() {
		open();
		AlertDialog dlg = dialog(R.id.switch2);
		assertNotNull(dlg.findViewById(R.id.etname));
		// Cancelling leaves the switch off again, as the server has it.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(App.idleUntil(() -> !on(R.id.switch2), 5000)); // cancel: the server's state again

		dlg = dialog(R.id.switch2);
		((EditText) dlg.findViewById(R.id.etname)).setText("654321");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(App.idleUntil(() -> ShadowToast.showedToast("密码错误"), 5000));
		App.settle();
		open();
		assertFalse(on(R.id.switch2)); // nothing was sent

		dlg = dialog(R.id.switch2);
		((EditText) dlg.findViewById(R.id.etname)).setText(" 123456 ");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle();
		open();
		assertTrue(on(R.id.switch2));
	}

	@Test
	public void aRefreshShowsAChangeMadeElsewhereAndSendsNothing() throws Exception {
		open();
		// Sends a 00033 change for device 1001, tag 4, straight to the app's server port; reading
		// one byte waits for the answer before the socket closes.
		try (Socket phone = new Socket("localhost", Globle.port)) { // another phone turns 震动报警 off
			phone.getOutputStream().write("{\"CmdId\":\"00033\",\"stb_id\":\"1001\",\"tag\":4,\"ison\":\"0\"}".getBytes("UTF-8"));
			phone.getInputStream().read();
		}
		AlertDialog dlg = dialog(R.id.switch2);
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // cancel: the details again
		assertTrue(App.idleUntil(() -> !on(R.id.switch3), 5000));
		App.settle();
		assertSame(dlg, ShadowDialog.getLatestDialog()); // no command, no progress dialog
	}

	@Test
	public void theSettingsStayWhenTheScreenTurns() {
		main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		main.findViewById(R.id.carsetting).performClick();
		ActivityController<MainStbActivity> stb = App.nextController(main, MainStbActivity.class);
		// recreate rebuilds the activity as a screen turn would, and the fetched values must come
		// back on the new instance.
		stb.recreate();
		assertTrue(App.idleUntil(() -> App.screen(stb.get()).contains("80km/h"), 5000));
	}

	@Test
	public void voltageAndMileageGoWithTheirOwnTags() {
		open();
		enter(R.id.ECV, "12");
		assertTrue(App.idleUntil(() -> text(R.id.vtext).equals("12V"), 5000));
		view.findViewById(R.id.switch7).performClick(); // 电压报警: a switch with the voltage's tag 8
		// The mileage dialog offers 0 before any value has been set.
		assertEquals("0", enter(R.id.button1, "5000"));
		App.settle();

		open();
		assertEquals("12V", text(R.id.vtext));
		assertEquals("80km/h", text(R.id.speedtext));
		// After reopening, the voltage is 12V, the speed is unchanged and the mileage offers 5000,
		// so each setting was kept under its own tag.
		assertEquals("5000", enter(R.id.button1, "5000"));
	}
}
