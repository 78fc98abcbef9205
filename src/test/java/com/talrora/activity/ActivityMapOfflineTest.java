/*
 * UI tests for the offline map screen reached through the main activity's side menu. open signs
 * in, taps the menu and the offline-maps item, and keeps the new activity and its expandable list.
 * row searches only the list's current children, recursively through has, for a view whose text
 * matches exactly, so a row must be laid out before it can be found. A city counts as downloaded
 * once MKOfflineMap reports its ratio at 100.
 */
package com.talrora.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.bradalia.R;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ActivityMapOfflineTest extends AppTest {
	private ActivityMapOffline offline;
	private ListView list;

	private void open() {
		MainActivity main = signIn();
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_offline_maps).performClick();
		offline = App.next(main, ActivityMapOffline.class);
		list = (ListView) offline.findViewById(R.id.exlistview);
		App.settle();
	}

	private void expand(String group) {
		View row = row(group);
		// Clicking at the row's own list position opens or closes the province the way a tap on
		// the list would.
		list.performItemClick(row, list.getPositionForView(row), 0);
		App.settle();
	}

	@Test
	public void downloadsAChosenCity() {
		open();
		assertTrue(App.screen(offline).startsWith("离线地图\n北京市\n上海市\n天津市\n广东省\n江苏省\n浙江省\n"));
		expand("广东省");
		// Each city of the opened province follows it with its size in M, before the next
		// province.
		assertTrue(App.screen(offline).contains("广东省\n广州市\n60.0M\n深圳市\n55.0M\n珠海市\n13.5M\n江苏省"));
		// Ticking a city's choose icon starts its download; the first toast reports the start and
		// the one after settling reports completion.
		row("深圳市").findViewById(R.id.img_ischoose).performClick();
		assertEquals("开始下载离线地图", ShadowToast.getTextOfLatestToast());
		App.settle();
		assertEquals("深圳市 离线地图下载完成", ShadowToast.getTextOfLatestToast());
		assertTrue(downloaded(340));
	}

	/** A finger's tap on the row's icon, as the list hands it on. */
	private void tapIcon(String group) {
		View row = row(group), icon = row.findViewById(R.id.img_group_icon);
		// The icon's centre in list coordinates: the row's offset plus the icon's offset inside
		// the row plus half the icon's size.
		int x = row.getLeft() + icon.getLeft() + icon.getWidth() / 2, y = row.getTop() + icon.getTop() + icon.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// Idles the main looper for a second so that click handling queued by the touch runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aProvincesArrowOpensItOnARowThatShowedACity() {
		open();
		expand("广东省");
		expand("江苏省"); // the rows are used again, 浙江省 on one that showed a city without sub-cities
		int toasts = ShadowToast.shownToastCount();
		tapIcon("浙江省");
		assertTrue(App.screen(offline).contains("浙江省\n杭州市\n"));
		// An unchanged toast count shows the tap opened the province and started no download.
		assertEquals(toasts, ShadowToast.shownToastCount()); // no download started
	}

	@Test
	public void cityWithoutSubCitiesDownloadsFromItsRowAndSmallSizesShowInK() {
		open();
		// A city without sub-cities shows no arrow, so its row icon downloads it directly.
		row("天津市").findViewById(R.id.img_group_icon).performClick();
		App.settle();
		assertEquals("天津市 离线地图下载完成", ShadowToast.getTextOfLatestToast());
		assertTrue(downloaded(332));
		expand("浙江省");
		// A size under 1 M is shown in K.
		assertEquals("896K", ((TextView) row("舟山市").findViewById(R.id.tv_num)).getText().toString());
	}

	private static boolean downloaded(int cityID) {
		for (MKOLUpdateElement e : new MKOfflineMap().getAllUpdateInfo()) if (e.cityID == cityID && e.ratio == 100) return true;
		return false;
	}

	private View row(String text) {
		for (int i = 0; i < list.getChildCount(); i++) if (has(list.getChildAt(i), text)) return list.getChildAt(i);
		// The failure message lists the whole screen text to show which rows were present.
		throw new AssertionError("no row " + text + " in\n" + App.screen(offline));
	}

	private static boolean has(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		// Depth-first over the children, stopping at the first match.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}
}
