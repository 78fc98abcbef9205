/*
 * Tests the geo-fences of one device: the list reached from the device screen, drawing a polygon
 * by tapping the map, naming and saving it, showing a saved fence, deleting one, the three-point
 * minimum, and redrawing. openFences keeps the fence list as an ActivityController so a test can
 * pause and resume it after the drawing screen closes, which makes the list ask the server again.
 * tap works out the map point under the pixel before dispatching the touch, so saved polygon
 * points can be compared with where the test tapped.
 */
package com.talrora.activity.efence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.model.LatLng;
import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.autoviews.xlistview.XListView;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Fences: the 电子围栏 button of the device home tab opens EcFenceActivity for 货车01. */
public class EcFenceActivityTest extends AppTest {
	private ActivityController<EcFenceActivity> fences;
	private XListView listView;

	private void openFences() {
		MainActivity main = signIn();
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		main.findViewById(R.id.button_main).performClick();
		MainStbActivity stb = App.next(main, MainStbActivity.class);
		App.idleUntil(() -> App.screen(stb).contains("IMEI编码:860000000000011"), 5000);
		stb.findViewById(R.id.btn_set_fence).performClick();
		// as App.next, but kept as a controller so the list can be resumed when the user comes back
		Intent intent = shadowOf(stb).getNextStartedActivity();
		assertEquals(EcFenceActivity.class.getName(), intent.getComponent().getClassName());
		fences = Robolectric.buildActivity(EcFenceActivity.class, intent).setup();
		listView = (XListView) fences.get().findViewById(R.id.listview);
	}

	/** The fence names the list shows. */
	private List<String> names() {
		// The XListView wraps its adapter with a header and a footer; the wrapped adapter holds
		// only fence rows, so names lists fences and nothing else.
		ListAdapter rows = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			names.add(((TextView) rows.getView(i, null, listView).findViewById(R.id.ec_name)).getText().toString());
		return names;
	}

	private static BaiduMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.mapbaidu)).getMap();
	}

	private static <T extends Overlay> List<T> overlays(Activity a, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		for (Overlay o : map(a).getOverlays())
			if (cls.isInstance(o)) found.add(cls.cast(o));
		return found;
	}

	/** A tap on the drawing screen's map, dx/dy pixels from its centre; returns where it lands. */
	private static LatLng tap(Activity a, int dx, int dy) {
		MapView view = (MapView) a.findViewById(R.id.mapbaidu);
		// The tap lands dx, dy pixels from the map's centre, and the projection turns that same
		// pixel into the LatLng returned.
		Point p = new Point(view.getWidth() / 2 + dx, view.getHeight() / 2 + dy);
		LatLng at = map(a).getProjection().fromScreenLocation(p);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
		return at;
	}

	/** Opens the drawing screen from the list's add button, centred on the device. */
	private SettingfenceActicity insert() {
		fences.get().findViewById(R.id.img_right).performClick();
		SettingfenceActicity draw = App.next(fences.get(), SettingfenceActicity.class);
		// The device marker is the only overlay before any tap, so it shows that the map is
		// centred and ready.
		App.idleUntil(() -> overlays(draw, Marker.class).size() == 1, 5000);
		return draw;
	}

	@Test
	public void listsDrawsAddsAndShowsAFence() {
		openFences();
		assertTrue(App.idleUntil(() -> names().equals(List.of("公司")), 5000));

		SettingfenceActicity draw = insert();
		// The drawing map is centred on the device's latitude, within 1e-4.
		assertEquals(39.93637, map(draw).getMapStatus().target.latitude, 1e-4);
		// Taps to the right of, below and to the left of the centre give three points, the minimum
		// that enables submit.
		List<LatLng> taps = List.of(tap(draw, 150, 0), tap(draw, 0, 150), tap(draw, -150, 0));
		assertTrue(draw.findViewById(R.id.submitbutton).isEnabled());
		draw.findViewById(R.id.submitbutton).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("仓库");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle();

		// back on the list, which asks again when it shows
		fences.pause().resume();
		assertTrue(App.idleUntil(() -> names().equals(List.of("公司", "仓库")), 5000));
		// Position 0 is the header, so 公司 is at 1 and the new 仓库 is at 2.
		listView.performItemClick(null, 2, 0);
		SettingfenceActicity show = App.next(fences.get(), SettingfenceActicity.class);
		List<Polygon> polygons = overlays(show, Polygon.class);
		assertEquals(1, polygons.size());
		// The saved polygon keeps the three points in tap order, each within 1e-4 of where it was
		// tapped.
		assertEquals(3, polygons.get(0).getPoints().size());
		for (int i = 0; i < 3; i++) {
			assertEquals(taps.get(i).latitude, polygons.get(0).getPoints().get(i).latitude, 1e-4);
			assertEquals(taps.get(i).longitude, polygons.get(0).getPoints().get(i).longitude, 1e-4);
		}
		// A fence opened from the list is shown read-only, with submit gone.
		assertEquals(View.GONE, show.findViewById(R.id.submitbutton).getVisibility());
	}

	@Test
	public void deletingAFenceAsksForTheListAgain() {
		openFences();
		// Three children: the header, 公司 and the footer.
		assertTrue(App.idleUntil(() -> names().equals(List.of("公司")) && listView.getChildCount() == 3, 5000));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		listView.getChildAt(0).performLongClick(); // the header and the footer open no menu
		listView.getChildAt(2).performLongClick();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		listView.getChildAt(1).performLongClick(); // the row of 公司 (child 0 is the header)
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("菜单", shadowOf(menu).getTitle().toString());
		assertEquals("删除", shadowOf(menu).getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// Deleting asks for the list again, and it comes back empty.
		assertTrue(App.idleUntil(() -> names().isEmpty(), 5000));
	}

	@Test
	public void aFenceNeedsThreePointsAndRedrawStartsAgain() {
		openFences();
		SettingfenceActicity draw = insert();
		View submit = draw.findViewById(R.id.submitbutton);
		tap(draw, 150, 0);
		tap(draw, 0, 150);
		// With two points, submit is disabled, no polygon is drawn, and a click opens no dialog.
		assertFalse(submit.isEnabled());
		assertEquals(0, overlays(draw, Polygon.class).size());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		submit.performClick();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		tap(draw, -150, 0);
		assertTrue(submit.isEnabled());
		// The third point enables submit and draws the polygon.
		assertEquals(1, overlays(draw, Polygon.class).size());
		draw.findViewById(R.id.cancelbutton).performClick(); // 重绘
		assertFalse(submit.isEnabled());
		// Redraw clears every overlay, the device marker included, and the marker is then drawn
		// again.
		assertEquals(0, map(draw).getOverlays().size());
		assertTrue(App.idleUntil(() -> overlays(draw, Marker.class).size() == 1, 5000)); // the device again
		tap(draw, 150, 0);
		tap(draw, 0, 150);
		// Drawing starts over: two new points are again not enough to enable submit.
		assertFalse(submit.isEnabled());
	}
}
