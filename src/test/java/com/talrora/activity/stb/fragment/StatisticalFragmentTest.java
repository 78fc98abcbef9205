package com.talrora.activity.stb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The 统计 tab: MainActivity's carstatistic button opens the device screen on StatisticalFragment. */
public class StatisticalFragmentTest extends AppTest {
	private View view;

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Picks a time `minutesAgo` in the dialog the time view opens; returns the text it should show. */
	private String pick(int timeView, int minutesAgo) {
		view.findViewById(timeView).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -minutesAgo);
		((DatePicker) dlg.findViewById(R.id.datePicker1)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		((TimePicker) dlg.findViewById(R.id.timePicker1)).setHour(c.get(Calendar.HOUR_OF_DAY));
		((TimePicker) dlg.findViewById(R.id.timePicker1)).setMinute(c.get(Calendar.MINUTE));
		dlg.findViewById(R.id.setstart).performClick();
		assertTrue(!dlg.isShowing());
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " "
				+ c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	@Test
	public void countsWhatHappenedInThePickedRange() {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		main.findViewById(R.id.carstatistic).performClick();
		MainStbActivity stb = App.next(main, MainStbActivity.class);
		for (Fragment f : stb.getFragmentManager().getFragments())
			if (f instanceof StatisticalFragment) view = f.getView();

		// 货车01 from 200 to 30 minutes ago: one stop, alarms 95 (overspeed), 170 (shake) and 40 (fence)
		// minutes ago; the default last 8 hours would give two stops and more alarms
		assertEquals(pick(R.id.starttimeview, 200), text(R.id.starttimeview));
		assertEquals(pick(R.id.endtimeview, 30), text(R.id.endtimeview));
		view.findViewById(R.id.selectbutton).performClick();
		assertTrue(App.idleUntil(() -> !text(R.id.mileage).equals("0"), 5000));
		assertTrue(text(R.id.mileage), Double.parseDouble(text(R.id.mileage)) > 1);
		assertEquals("1", text(R.id.stoptimes));
		assertEquals("1", text(R.id.overspeed));
		assertEquals("1", text(R.id.overspeedalarm));
		assertEquals("1", text(R.id.shake));
		assertEquals("0", text(R.id.cutoff));
		assertEquals("1", text(R.id.ecfence));
	}
}
