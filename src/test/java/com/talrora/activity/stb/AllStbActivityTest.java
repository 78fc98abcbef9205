/*
 * Tests the device list sorted by group: each group header shows its online/total count, followed
 * by its devices and their state. Typing in the filter row hides devices that don't match.
 * Clicking a device closes the list and centres the main screen's map on it with an info window. A
 * long press offers deletion, after which both the list and the main screen reload. open sets
 * main, all and list, which the helpers and assertions use.
 */
package com.talrora.activity.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AllStbActivityTest extends AppTest {
	private MainActivity main;
	private AllStbActivity all;
	private ListView list;

	private void open() {
		main = signIn();
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_all_stb).performClick();
		all = App.next(main, AllStbActivity.class);
		list = (ListView) all.findViewById(R.id.exlistview);
		// Waits for the last seeded device, so every group is filled before a test reads the list.
		App.idleUntil(() -> App.screen(all).contains("摩托04"), 5000);
	}

	@Test
	public void listsDevicesByGroupAndCentresTheMapOnTheChosenOne() {
		open();
		// Counts read online over total: 默认分组 has two of two online, 物流车队 none of two, and 备用分组 is
		// empty.
		assertTrue(App.screen(all), App.screen(all).contains("默认分组\n（2/2）\n货车01\n在线\n轿车02\n在线\n"
				+ "物流车队\n（0/2）\n面包车03\n离线\n摩托04\n离线\n备用分组\n（0/0）"));
		((EditText) all.findViewById(R.id.filtertext)).setText("摩托");
		App.settle();
		assertFalse(App.screen(all).contains("面包车03"));
		View row = row("摩托04");
		// Passing the row's adapter position gives the list's item listener the same arguments a
		// tap would.
		list.performItemClick(row, list.getPositionForView(row), 0);
		App.settle();
		assertTrue(all.isFinishing());
		BaiduMap map = ((MapView) main.findViewById(R.id.mapbaidu)).getMap();
		View window = map.getInfoWindow().getView();
		assertEquals("摩托04", ((TextView) window.findViewById(R.id.textView1)).getText().toString());
		// The map is centred on the chosen device's longitude, within 1e-6.
		assertEquals(116.36, map.getMapStatus().target.longitude, 1e-6);
		assertFalse(main.findViewById(R.id.ll_all_stb).isShown()); // the side menu closed
	}

	@Test
	public void deletesADeviceFromItsContextMenu() {
		open();
		list.getChildAt(0).performLongClick(); // the filter row: no menu
		row("轿车02").performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The menu's only item names the long-pressed device.
		assertEquals("删除 轿车02", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertTrue(App.idleUntil(() -> !App.screen(all).contains("轿车02"), 5000));
		// With 轿车02 gone, 默认分组 counts 1/1.
		assertTrue(App.screen(all).contains("默认分组\n（1/1）\n货车01\n"));
		ViewGroup side = (ViewGroup) main.findViewById(R.id.scrollview1);
		assertTrue(App.idleUntil(() -> side.getChildCount() == 3, 5000)); // the map reloaded
	}

	@Test
	public void deletesTheLongPressedDeviceWhileAFilterIsTyped() {
		open();
		EditText filter = (EditText) all.findViewById(R.id.filtertext);
		filter.setText("摩托");
		App.settle();
		row("摩托04").performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除 摩托04", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertTrue(App.idleUntil(() -> !App.screen(all).contains("摩托04"), 5000));
		App.settle(); // the reload after the delete, with the filter still typed
		// The reload still applies the typed filter, so 面包车03 stays hidden while 物流车队's count
		// drops to one device.
		assertTrue(App.screen(all), App.screen(all).contains("物流车队\n（0/1）\n备用分组"));
		assertFalse(App.screen(all).contains("面包车03"));
		filter.setText("");
		App.settle();
		// Clearing the filter brings back every remaining device, which shows that only 摩托04 was
		// deleted and not the rows the filter hid.
		assertTrue(App.screen(all), App.screen(all).contains("货车01\n在线\n轿车02\n在线\n物流车队\n（0/1）\n面包车03\n离线\n备用分组"));
	}

	/**
	 * Same search as GroupMentActivityTest's row, but a failure message carries the whole screen
	 * text.
	 */
	private View row(String text) {
		for (int i = 0; i < list.getChildCount(); i++) if (has(list.getChildAt(i), text)) return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in\n" + App.screen(all));
	}

	private static boolean has(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}
}
