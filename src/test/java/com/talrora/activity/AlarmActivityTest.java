package com.talrora.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Alarms: all of them (side menu 报警 → AlarmActivity) and one device's (alarm button → AlarmActivityStb). */
public class AlarmActivityTest extends AppTest {
	private MainActivity main;
	private ListView listView;

	private <T extends Activity> T open(int button, Class<T> cls) {
		main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		// Only the all-alarms button sits in the side menu. The device alarm button is on the main
		// screen itself.
		if (button == R.id.ll_alarm) main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(button).performClick();
		T screen = App.next(main, cls);
		listView = (ListView) screen.findViewById(R.id.listview);
		App.idleUntil(() -> rows().size() > 0, 5000);
		return screen;
	}

	/** The rows shown, as "name type". */
	private List<String> rows() {
		// The list has a header and a footer, so the adapter is wrapped. Reading the inner one
		// leaves them out of the count.
		ListAdapter adapter = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView builds a fresh view for each row, so rows scrolled off screen are
			// counted as well.
			android.view.View row = adapter.getView(i, null, listView);
			rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tv_type)).getText());
		}
		return rows;
	}

	/** Taps the list's footer (加载更多) and waits for the reply. */
	private void more() {
		ListAdapter all = listView.getAdapter();
		// The footer is the last item of the outer adapter, after all the rows.
		all.getView(all.getCount() - 1, null, listView).performClick();
		App.settle();
	}

	/** A finger on the list at y going down, moving to toY and lifting. */
	private void touch(int y, int toY) {
		long now = SystemClock.uptimeMillis();
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
		// With no move, DOWN and UP at the same point make a tap.
		if (toY != y) listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, toY, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Ticks the filter rows at these positions in the title's filter popup, then 确定. */
	private void filter(Activity screen, int... positions) {
		screen.findViewById(R.id.img_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = (ListView) popup.getContentView().findViewById(R.id.fileter_list);
		// Each click toggles the row at that position; no view is needed.
		for (int p : positions) types.performItemClick(null, p, 0);
		ListAdapter all = types.getAdapter();
		// The last item of the popup's list is the 确定 button.
		all.getView(all.getCount() - 1, null, types).performClick();
		App.settle();
	}

	private static void assertTypes(List<String> rows, String... types) {
		for (String row : rows) {
			boolean known = false;
			// The type must come after a space at the end of the row, so one type name cannot
			// match inside the device name.
			for (String t : types) known |= row.endsWith(" " + t);
			assertTrue(row, known);
		}
	}

	@Test
	public void listsAllAlarmsPageByPage() {
		open(R.id.ll_alarm, AlarmActivity.class);
		List<String> rows = rows();
		assertEquals(10, rows.size());
		assertEquals("名称:货车01 超速报警", rows.get(0));
		assertEquals("名称:轿车02 超速报警", rows.get(9));

		// Pages hold 10 rows: 10, then 20, then a last page of 4 makes 24.
		more();
		assertEquals(20, rows().size());
		assertEquals("名称:货车01 SOS报警", rows().get(10));
		more();
		assertEquals(24, rows().size());
		assertEquals("名称:轿车02 SOS报警", rows().get(23));
		more(); // an empty page leaves the list as it is
		assertEquals(24, rows().size());
	}

	@Test
	public void aFilterHoldsForTheNextPages() {
		AlarmActivity screen = open(R.id.ll_alarm, AlarmActivity.class);
		filter(screen, 2, 3, 4); // 震动, 围栏, 超速
		assertEquals(10, rows().size());
		assertTypes(rows(), "震动报警", "电子围栏报警", "超速报警");
		more();
		// 13 rows, all of the ticked types, show that the filter was sent again with page two.
		assertEquals(13, rows().size());
		assertTypes(rows(), "震动报警", "电子围栏报警", "超速报警");
	}

	@Test
	public void oneDevicesAlarmsFilteredAndShowAllAgain() {
		AlarmActivityStb screen = open(R.id.button_alarm, AlarmActivityStb.class);
		assertTrue(App.screen(screen).contains("货车01"));
		assertEquals(10, rows().size());
		for (String row : rows()) assertTrue(row, row.startsWith("名称:货车01 "));

		filter(screen, 2, 3); // 震动, 围栏
		assertEquals(List.of("名称:货车01 电子围栏报警", "名称:货车01 震动报警", "名称:货车01 电子围栏报警",
				"名称:货车01 震动报警"), rows());
		filter(screen, 0); // 全部显示 overrides the ticked types
		assertEquals(10, rows().size());
	}

	@Test
	public void oneDevicesAlarmsPulledDownShowTheFirstPageAgain() {
		open(R.id.button_alarm, AlarmActivityStb.class);
		// Dragging from 50 to 400 pulls the list down past its header, which starts a reload.
		touch(50, 400); // pulled down past the header and let go
		// A tap while the reload is still in flight must not add rows.
		touch(350, 350); // a tap on the list before the reply is in
		App.settle();
		// Still 10, so the reload replaced the list with the first page instead of appending it.
		assertEquals(10, rows().size());
	}
}
