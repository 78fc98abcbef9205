/*
 * Reaches CarStateFragment by clicking a device's tagged view on the main screen and then
 * carstate, and reads its texts and icons or sends commands. command waits for the progress dialog
 * each command shows, so once it returns the fragment already shows the server's new state. Device
 * 1001 is running, 1002 has engine and ECU faults, and 1003 is a type without commands. The state
 * check opens StateCheckActivity, which lights stars one by one and shows the result once the
 * server answers.
 */
package com.talrora.activity.stb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.activity.stb.StateCheckActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The 车况 tab: MainActivity's carstate button opens the device screen on CarStateFragment. */
public class CarStateFragmentTest extends AppTest {
	private MainStbActivity stb;
	private View view;

	private void open(String stbId) {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("摩托04"), 5000);
		// The view is found by a tag equal to the device id; clicking it makes that device the one
		// the carstate button opens.
		main.getWindow().getDecorView().findViewWithTag(stbId).performClick();
		main.findViewById(R.id.carstate).performClick();
		stb = App.next(main, MainStbActivity.class);
		for (Fragment f : stb.getFragmentManager().getFragments())
			if (f instanceof CarStateFragment) view = f.getView();
		// The total mileage label ends in 0km until the state reply arrives, so a change there
		// means the fragment is filled.
		App.idleUntil(() -> !text(R.id.textView7).endsWith("\n0km"), 5000);
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// Icons are compared by the resource id their drawable was created from.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Sends a command with its button and waits until the state shows its effect (the dialog closes). */
	private void command(int button) {
		view.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(App.idleUntil(() -> !dialog.isShowing(), 6000));
	}

	@Test
	public void showsTheStateAndStopsTheEngine() {
		open("1001");
		assertEquals("45", text(R.id.textView4));
		assertEquals("今日里程\n45km", text(R.id.textView6));
		assertEquals("总 里 程\n12345km", text(R.id.textView7));
		assertEquals("档 D", text(R.id.textView9));
		// A running engine shows ic_engin and ic_key1; stopping it switches the key to ic_key and
		// the button text to 一键启动.
		assertEquals(R.drawable.ic_engin, icon(R.id.imageView9));
		assertEquals(R.drawable.ic_key1, icon(R.id.imageView14));
		assertEquals(View.VISIBLE, view.findViewById(R.id.gridlayout).getVisibility());
		assertEquals("一键停止", text(R.id.textView11));

		command(R.id.imageView16);
		assertEquals("一键启动", text(R.id.textView11));
		assertEquals(R.drawable.ic_key, icon(R.id.imageView14));
	}

	@Test
	public void lockUnlockAndFindWaitForTheirEffect() {
		open("1001");
		View lock = view.findViewById(R.id.imageView17), unlock = view.findViewById(R.id.imageView27);
		// Only one of lock and unlock is enabled at a time, and each command swaps them.
		assertTrue(lock.isEnabled() && !unlock.isEnabled());
		command(R.id.imageView17);
		assertTrue(!lock.isEnabled() && unlock.isEnabled());
		assertEquals(R.drawable.ic_startguard1, icon(R.id.imageView12));
		command(R.id.imageView27);
		assertTrue(lock.isEnabled() && !unlock.isEnabled());
		assertEquals(R.drawable.ic_stopguard1, icon(R.id.imageView13));
		// For the find command, only the closing of its dialog is checked.
		command(R.id.imageView25);
	}

	@Test
	public void aFaultyCarIsCheckedAndResumed() {
		open("1002");
		assertEquals(R.drawable.ic_engin1, icon(R.id.imageView9));
		assertEquals(R.drawable.ic_ecu1, icon(R.id.imageView11));
		// imageView26 is enabled only while there is a fault to clear; sending it restores the ECU
		// icon and disables the button again.
		assertTrue(view.findViewById(R.id.imageView26).isEnabled());

		view.findViewById(R.id.imageView15).performClick();
		StateCheckActivity check = App.next(stb, StateCheckActivity.class);
		assertEquals("正在检测...", ((TextView) check.findViewById(R.id.textView13)).getText().toString());
		assertTrue(App.idleUntil(() -> App.screen(check).contains("检测完毕"), 8000));
		assertEquals("-*-*!*-.!.", result(check)); // engine and ECU faults, three stars

		command(R.id.imageView26);
		assertEquals(R.drawable.ic_ecu, icon(R.id.imageView11));
		assertFalse(view.findViewById(R.id.imageView26).isEnabled());
	}

	@Test
	public void aCheckReplyAfterTheFifthStarIsShownWhenItArrives() {
		open("1002");
		StateCheckActivity check;
		synchronized (App.server) { // the server answers nothing until the block ends
			view.findViewById(R.id.imageView15).performClick();
			check = App.next(stb, StateCheckActivity.class);
			ImageView fifth = (ImageView) check.findViewById(R.id.imageView27);
			// Waits up to eight seconds for the fifth star while the reply is still held back,
			// then checks that the text still reads 正在检测....
			assertTrue(App.idleUntil(() -> shadowOf(fifth.getDrawable()).getCreatedFromResId() == R.drawable.star, 8000));
			App.settle();
			assertEquals("正在检测...", ((TextView) check.findViewById(R.id.textView13)).getText().toString());
		}
		assertTrue(App.idleUntil(() -> App.screen(check).contains("检测完毕"), 5000));
		assertEquals("-*-*!*-.!.", result(check));
	}

	/** The check's faults (! shown, - not) and stars (* lit, . grey), one pair per item. */
	private static String result(StateCheckActivity check) {
		// The five items are read in order, two characters each: whether the fault is shown, then
		// whether the star is lit.
		int[] errors = { R.id.errorView1, R.id.errorView2, R.id.errorView3, R.id.errorView4, R.id.errorView5 };
		int[] stars = { R.id.imageView23, R.id.imageView24, R.id.imageView25, R.id.imageView26, R.id.imageView27 };
		String seen = "";
		for (int i = 0; i < 5; i++) {
			seen += check.findViewById(errors[i]).getVisibility() == View.VISIBLE ? "!" : "-";
			// For example, -*-*!*-.!. means items one and two have no fault and a lit star, item
			// three has a fault and a lit star, item four has no fault and a grey star, and item
			// five has a fault and a grey star.
			seen += shadowOf(((ImageView) check.findViewById(stars[i])).getDrawable()).getCreatedFromResId() == R.drawable.star
					? "*" : ".";
		}
		return seen;
	}

	@Test
	public void aDeviceOfAnotherTypeHasNoCommands() {
		open("1003");
		// Both the command grid and the left panel are INVISIBLE rather than GONE, so they still
		// take up their space.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.gridlayout).getVisibility());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.leftlayout).getVisibility());
	}
}
