/*
 * Tests StatisticalFragment: picking a start and end time, running the query and reading the
 * counts, and checking that a screen closed before its reply leaves its views untouched.
 * statistics finds the fragment's view on a given MainStbActivity, or returns null if there is
 * none.
 */
package com.talrora.activity.stb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;


import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The 统计 tab: MainActivity's carstatistic button opens the device screen on StatisticalFragment. */
public class StatisticalFragmentTest extends AppTest {
	private View view;

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static View statistics(MainStbActivity stb) {
		for (Fragment f : stb.getFragmentManager().getFragments())
			if (f instanceof StatisticalFragment) return f.getView();
		return null;
	}

	@Test
	public void countsWhatHappenedInThePickedRange() {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		main.findViewById(R.id.carstatistic).performClick();
		view = statistics(App.next(main, MainStbActivity.class));

		// 货车01 from 200 to 30 minutes ago: one stop, alarms 95 (overspeed), 170 (shake) and 40 (fence)
		// minutes ago; the default last 8 hours would give two stops and more alarms
		assertEquals(App.pickTime(view.findViewById(R.id.starttimeview), 200), text(R.id.starttimeview));
		// The text pickTime returns must equal each label, so the query uses the picked range.
		assertEquals(App.pickTime(view.findViewById(R.id.endtimeview), 30), text(R.id.endtimeview));
		view.findViewById(R.id.selectbutton).performClick();
		// Mileage reads 0 until the reply arrives, so a change there means the counts are filled.
		assertTrue(App.idleUntil(() -> !text(R.id.mileage).equals("0"), 5000));
		// Mileage is a decimal, so it is only checked to be above 1.
		assertTrue(text(R.id.mileage), Double.parseDouble(text(R.id.mileage)) > 1);
		assertEquals("1", text(R.id.stoptimes));
		assertEquals("1", text(R.id.overspeed));
		assertEquals("1", text(R.id.overspeedalarm));
		assertEquals("1", text(R.id.shake));
		// No cut-off alarm falls within the range.
		assertEquals("0", text(R.id.cutoff));
		assertEquals("1", text(R.id.ecfence));
	}

	@Test
	public void aClosedScreenTakesNoLaterReplies() {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		main.findViewById(R.id.carstatistic).performClick();
		ActivityController<MainStbActivity> first = App.nextController(main, MainStbActivity.class);
		View closed = statistics(first.get());
		App.settle();
		// Closes the first screen completely, through back and its lifecycle, before a second one
		// is opened.
		first.get().onBackPressed();
		first.pause().stop().destroy();

		main.findViewById(R.id.carstatistic).performClick();
		view = statistics(App.next(main, MainStbActivity.class));
		view.findViewById(R.id.selectbutton).performClick();
		assertTrue(App.idleUntil(() -> !text(R.id.mileage).equals("0"), 5000));
		// The closed screen's view keeps its 0 even after the second screen's reply has arrived.
		assertEquals("0", ((TextView) closed.findViewById(R.id.mileage)).getText().toString());
	}
}
