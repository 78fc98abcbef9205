package com.talrora.activity.stb.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.host.App;
import com.talrora.host.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Route playback: MainActivity's 轨迹 button opens the device screen on the TrajectoryFragment tab. */
public class TrajectoryFragmentTest extends AppTest {
	/**
	 * Both fields are set only by openTrajectory, so it must run first in each test.
	 */
	private View view;
	private BaiduMap map;

	/** Signs in, opens the trajectory tab of 货车01 (the first device) and waits for its summary. */
	private void openTrajectory() {
		MainActivity main = signIn();
		// Waits until 货车01 is listed, so the trace button has a device to open.
		App.idleUntil(() -> App.screen(main).contains("货车01"), 5000);
		main.findViewById(R.id.cartrace).performClick();
		MainStbActivity stb = App.next(main, MainStbActivity.class);
		// If several TrajectoryFragments exist, the last one wins; if there are none, view stays
		// null and the map lookup below fails.
		for (android.app.Fragment f : stb.getFragmentManager().getFragments())
			if (f instanceof TrajectoryFragment) view = f.getView();
		map = ((MapView) view.findViewById(R.id.mapbaidut)).getMap();
		// The stub map starts at zoom 12, so reaching 15 shows the fragment has set up its map.
		App.idleUntil(() -> map.getMapStatus().zoom == 15, 5000);
	}

	/**
	 * Collects matches in the order they were added, into a new list that later map changes do not
	 * alter.
	 */
	private <T extends Overlay> List<T> overlays(Class<T> cls) {
		List<T> found = new ArrayList<T>();
		for (Overlay o : map.getOverlays())
			if (cls.isInstance(o)) found.add(cls.cast(o));
		return found;
	}

	private static void assertAt(double lat, double lng, LatLng p) {
		// A tolerance of 1e-4 degrees is roughly 11 m of latitude.
		assertEquals(lat, p.latitude, 1e-4);
		assertEquals(lng, p.longitude, 1e-4);
	}

	@Test
	public void playsTheRouteOfTwoPagesWithItsStop() {
		openTrajectory();
		// 290..140 minutes ago: 21 points (a page of 20 and one of 1), the 18th a 20-minute stop
		App.pickTime(view.findViewById(R.id.starttimeview), 290);
		App.pickTime(view.findViewById(R.id.endtimeview), 140);
		view.findViewById(R.id.bt_gettraces).performClick();
		// The wait needs only 20 lines; settle then lets late replies land, so the exact count
		// below also catches extra lines.
		App.idleUntil(() -> overlays(Polyline.class).size() >= 20, 15000);
		App.settle();

		List<Polyline> lines = overlays(Polyline.class);
		assertEquals(20, lines.size());
		// 21 points give 20 segments: this is the first point, and the one below is the last.
		assertAt(39.88021, 116.34604, lines.get(0).getPoints().get(0));
		assertAt(39.90361, 116.36284, lines.get(19).getPoints().get(1));
		List<Marker> stops = new ArrayList<Marker>();
		for (Marker m : overlays(Marker.class))
			if ("17".equals(m.getTitle())) stops.add(m);
		assertEquals(1, stops.size());
		// The map holds two markers: the stop and one other.
		assertEquals(2, overlays(Marker.class).size());
		assertAt(39.9001, 116.3602, stops.get(0).getPosition());

		// a tap on the stop marker shows its stop window
		Point p = map.getProjection().toScreenLocation(stops.get(0).getPosition());
		long now = SystemClock.uptimeMillis();
		MapView mapView = (MapView) view.findViewById(R.id.mapbaidut);
		// The stub MapView acts only on ACTION_UP, calling BaiduMap.tap, which clicks the topmost
		// marker within 40 px.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// A shown window proves the fragment's marker listener ran.
		assertNotNull(map.getInfoWindow());
		View window = map.getInfoWindow().getView();
		assertEquals("停车20分钟", ((TextView) window.findViewById(R.id.textView28)).getText().toString());
		assertTrue(((TextView) window.findViewById(R.id.textView26)).getText().toString().endsWith("-"));
	}

	@Test
	public void anEmptyRangeIsToldAndTheZoomButtonsZoom() {
		openTrajectory();
		App.pickTime(view.findViewById(R.id.starttimeview), 600);
		App.pickTime(view.findViewById(R.id.endtimeview), 480);
		view.findViewById(R.id.bt_gettraces).performClick();
		assertTrue(App.idleUntil(() -> ShadowToast.showedToast("当前时间段不存在轨迹,请重新设定时间段。"), 5000));
		assertEquals(0, map.getOverlays().size());

		// imageView2 zooms in by one (15 to 16), and two clicks on imageView1 go down to 14.
		view.findViewById(R.id.imageView2).performClick();
		assertEquals(16, map.getMapStatus().zoom, 0);
		view.findViewById(R.id.imageView1).performClick();
		view.findViewById(R.id.imageView1).performClick();
		assertEquals(14, map.getMapStatus().zoom, 0);
	}
}
