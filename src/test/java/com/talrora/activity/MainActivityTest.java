/*
 * Drives the signed-in main screen against the test server: the map markers and side list of
 * devices, choosing a device, the zoom and panel buttons, refresh, live tracking, the side menu
 * and signing out. Most tests start with openMap, which signs in through AppTest and waits until
 * the side list holds four rows. One test instead cuts the link before the list arrives. The
 * helpers markers, name, infoText and track read the map overlays, the side rows and the info
 * window, so every assertion is about what is drawn rather than about the activity's fields.
 */
package com.talrora.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.bradalia.R;
import com.huawei.android.pushagent.api.PushManager;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.talrora.activity.account.AccountMentActivity;
import com.talrora.activity.stb.AddStbActivity;
import com.talrora.activity.stb.AllStbActivity;
import com.talrora.base.ForegroundService;
import com.talrora.host.App;
import com.talrora.host.AppTest;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
	/**
	 * Set by openMap, or directly in the test that signs in by hand; JUnit makes a new test
	 * instance per test, so nothing carries over between tests.
	 */
	private MainActivity main;
	private BaiduMap map;
	private LinearLayout side;

	private void openMap() {
		main = signIn();
		map = ((MapView) main.findViewById(R.id.mapbaidu)).getMap();
		side = (LinearLayout) main.findViewById(R.id.scrollview1);
		// Four is the number of devices in the server's data; the wait's result is not checked
		// here, so a list that never arrives shows up as a failed assertion in the test itself.
		App.idleUntil(() -> side.getChildCount() == 4, 5000);
	}

	private int markers() {
		int n = 0;
		// Only Marker overlays count; polylines and other overlays are skipped, so the count drops
		// to 0 when a refresh clears the map.
		for (Object o : map.getOverlays()) if (o instanceof Marker) n++;
		return n;
	}

	private TextView name(int i) {
		// Each side row shows the device name in textView1, and the colour of that text is what
		// the first test reads as the device's state.
		return (TextView) side.getChildAt(i).findViewById(R.id.textView1);
	}

	private String infoText(int id) {
		// Reads the map's current info window, so a device must have been chosen first; trim drops
		// any padding around the text.
		return ((TextView) map.getInfoWindow().getView().findViewById(id)).getText().toString().trim();
	}

	@Test
	public void mapShowsTheDevicesAndTheChosenOne() throws Exception {
		openMap();
		assertEquals(4, markers());
		assertEquals("货车01", name(0).getText().toString());
		assertEquals(Color.GREEN, name(0).getCurrentTextColor()); // online
		assertEquals(Color.BLUE, name(1).getCurrentTextColor()); // parked
		assertEquals(0xFF333333, name(2).getCurrentTextColor()); // offline: 3 hours
		// The map starts at zoom 15 once the list is shown; each zoom button below moves it by
		// exactly one step.
		assertEquals(15, map.getMapStatus().zoom, 0);

		// Clicking the second row opens the info window for 轿车02 and centres the map on it: the
		// window position and the map target share one longitude.
		side.getChildAt(1).performClick();
		InfoWindow window = map.getInfoWindow();
		assertEquals("轿车02", infoText(R.id.textView1));
		// The window shows the time without a year, so the current year is prefixed before
		// parsing; dividing the millisecond gap by 60000 truncates, so a report 5 minutes and 40
		// seconds old still reads 5.
		Date shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
				new SimpleDateFormat("yyyy-").format(new Date()) + infoText(R.id.textView2));
		assertEquals(5, (new Date().getTime() - shown.getTime()) / 60000); // its report 5 minutes ago
		assertEquals(116.476, window.getPosition().longitude, 1e-6);
		assertEquals(116.476, map.getMapStatus().target.longitude, 1e-6);

		// One zoom-in and two zoom-outs trace 15 → 16 → 15 → 14.
		main.findViewById(R.id.bt_home_zoomin).performClick();
		assertEquals(16, map.getMapStatus().zoom, 0);
		main.findViewById(R.id.bt_home_zoomout).performClick();
		main.findViewById(R.id.bt_home_zoomout).performClick();
		assertEquals(14, map.getMapStatus().zoom, 0);

		View panel = main.findViewById(R.id.contaner_home_rl);
		// The switch toggles the panel between INVISIBLE and VISIBLE, not GONE, and a second click
		// restores it.
		main.findViewById(R.id.ic_home_switch).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		main.findViewById(R.id.ic_home_switch).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		main.findViewById(R.id.stb_frash).performClick();
		// Refresh clears the markers and the rows at once, before any reply, so both are 0 here;
		// the four then come back from the server.
		assertEquals(0, markers() + side.getChildCount());
		assertTrue(App.idleUntil(() -> side.getChildCount() == 4, 5000));
		assertEquals(4, markers());
	}

	@Test
	public void menuAndButtonsWorkBeforeTheListArrives() throws Exception {
		((EditText) login.findViewById(R.id.edt_username)).setText("demo");
		((EditText) login.findViewById(R.id.edt_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// The link is cut only after login has started the main screen, so the main screen's list
		// request is the one that gets lost.
		assertTrue(App.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
		// the link drops as the main screen opens: its list request is lost
		AsyncConnection connection = AsyncConnection.getDefaultInstance(login);
		App.server.stop();
		assertTrue(App.idleUntil(() -> !connection.isConnected(), 5000));
		main = App.next(login, MainActivity.class);
		side = (LinearLayout) main.findViewById(R.id.scrollview1);
		// The latest dialog is cancelled first; the menu and the zoom button must then still
		// respond with no device list loaded.
		ShadowDialog.getLatestDialog().cancel();
		main.findViewById(R.id.ll_show_menu).performClick();
		assertTrue(main.findViewById(R.id.ll_all_stb).isShown());
		main.findViewById(R.id.bt_home_zoomin).performClick();
		// Once the server is back the same connection reconnects, and refresh asks for the list
		// again.
		App.startServer();
		assertTrue(App.idleUntil(connection::isConnected, 10000));
		main.findViewById(R.id.stb_frash).performClick();
		assertTrue(App.idleUntil(() -> side.getChildCount() == 4, 5000));
	}

	@Test
	public void aDeviceWithNoGpsFixYetIsListed() {
		openMap();
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_all_stb).performClick();
		AllStbActivity all = App.next(main, AllStbActivity.class);
		all.findViewById(R.id.img_right).performClick();
		AddStbActivity add = App.next(all, AddStbActivity.class);
		// Settles so the add screen is ready before its fields are filled.
		App.settle();
		((EditText) add.findViewById(R.id.id_stb_name)).setText("货车05");
		((EditText) add.findViewById(R.id.stb_num)).setText("京E0001");
		((EditText) add.findViewById(R.id.stb_imei)).setText("860000000000101");
		add.findViewById(R.id.tv_right).performClick();
		// just added: it has sent no fix, so its GPS time is empty
		assertTrue(App.idleUntil(() -> side.getChildCount() == 5, 5000));
		// The new device is the fifth row, index 4; its window shows the name and an empty time
		// line.
		side.getChildAt(4).performClick();
		assertEquals("货车05", infoText(R.id.textView1));
		assertEquals("", infoText(R.id.textView2));
	}

	@Test
	public void tracksTheChosenDeviceEveryTenSeconds() {
		openMap();
		side.getChildAt(0).performClick();
		// Takes the first overlay as the marker of 货车01, the device just chosen.
		Marker marker = (Marker) map.getOverlays().get(0);
		View prompt = main.findViewById(R.id.textView1);
		// imageView1 toggles tracking, and the main screen's textView1 prompt is visible while
		// tracking runs.
		main.findViewById(R.id.imageView1).performClick();
		assertEquals(View.VISIBLE, prompt.getVisibility());
		// a point a tick (real 10 s): the track is drawn once it has two
		assertTrue(App.idleUntil(() -> track() != null, 30000));
		assertEquals(2, track().getPoints().size());
		// Two steps of 0.0008 move the longitude from 116.38636 to 116.38796, and the marker's
		// latitude equals the track's second point, so the marker sits on the latest point.
		assertEquals(116.38636 + 2 * 0.0008, marker.getPosition().longitude, 1e-6);
		assertEquals(track().getPoints().get(1).latitude, marker.getPosition().latitude, 1e-6);
		assertEquals("货车01", infoText(R.id.textView1));

		// A second click stops tracking, removes the polyline and hides the prompt again.
		main.findViewById(R.id.imageView1).performClick();
		assertNull(track());
		assertEquals(View.INVISIBLE, prompt.getVisibility());
	}

	private Polyline track() {
		// Returns the first Polyline overlay, or null when no track is drawn.
		for (Object o : map.getOverlays()) if (o instanceof Polyline) return (Polyline) o;
		return null;
	}

	@Test
	public void sideMenuItemsOpenTheirScreens() {
		openMap();
		// The menu items are hidden until ll_show_menu opens the menu.
		assertTrue(!main.findViewById(R.id.ll_all_stb).isShown());
		main.findViewById(R.id.ll_show_menu).performClick();
		assertTrue(main.findViewById(R.id.ll_all_stb).isShown());
		main.findViewById(R.id.ll_all_stb).performClick();
		// Each item is clicked on the main screen in turn, and only the class of the screen it
		// opens is checked.
		App.next(main, AllStbActivity.class);
		main.findViewById(R.id.ll_account_manage).performClick();
		App.next(main, AccountMentActivity.class);
		main.findViewById(R.id.ll_alarm).performClick();
		App.next(main, AlarmActivity.class);
		main.findViewById(R.id.ll_offline_maps).performClick();
		App.next(main, ActivityMapOffline.class);
		main.findViewById(R.id.pwdchenge).performClick();
		App.next(main, Activity_Password.class);
	}

	@Test
	public void exitSignsOut() throws Exception {
		openMap();
		main.findViewById(R.id.ll_show_menu).performClick();
		main.findViewById(R.id.ll_exit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.settle();
		// After a cancel, the connection and both push accounts stay as they were at sign-in.
		assertTrue("cancel keeps the link", AsyncConnection.getDefaultInstance(main).isConnected());
		assertEquals("demo", MiPushClient.getUserAccount());
		assertEquals("demo", tags().get("username"));

		main.findViewById(R.id.ll_exit).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.settle();
		// Runs pending service work after settling, so the foreground service's stop can be seen
		// in the flags below.
		App.runServices();
		assertTrue(main.isFinishing());
		assertTrue(!AsyncConnection.getDefaultInstance(main).isConnected());
		assertTrue("the service is stopped", ForegroundService.isStop);
		// No alarm is left scheduled, and both push registrations are cleared.
		assertNull("no more heartbeats", shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
		assertNull(MiPushClient.getUserAccount());
		assertTrue(tags().isEmpty());
	}

	/** The push tags the Huawei stand-in keeps (it has no reader for them). */
	@SuppressWarnings("unchecked")
	private static Map<String, String> tags() throws Exception {
		// f.get(null) reads the field without an instance, which works only because tags is
		// static; setAccessible is needed because the field is not public.
		Field f = PushManager.class.getDeclaredField("tags");
		f.setAccessible(true);
		return (Map<String, String>) f.get(null);
	}
}
