/*
 * Draws a fence polygon on a Baidu map, either showing a saved one or letting the user build a new
 * one by tapping points. The intent's tag picks the mode. With "insert", map taps are enabled and
 * command 00044 asks for the device position, which on_deal10044 uses to centre the map and place
 * a marker. Any other tag parses the intent's latlng string and draws that polygon read-only. In
 * insert mode taps collect points into list and redraw the polygon from the third point on, and
 * submit sends a name with the points as a longitude,latitude string via command 00031. The
 * MapView follows the activity's onResume, onPause and onDestroy.
 */
package com.talrora.activity.efence;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subcriber;

public class SettingfenceActicity extends BaseActivity implements
		BaiduMap.OnMapClickListener, View.OnClickListener {
	private MapView mapView = null;
	private BaiduMap bMap = null;
	/**
	 * Fence vertices in tap or saved order, shared by showFences, onMapClick, the cancel handler
	 * and submit.
	 */
	private ArrayList<LatLng> list = null;
	private Button cancelButton = null, submitButton;
	private EditText wlNameText = null;

	/**
	 * Preferences file from which submit reads the stored user_id.
	 */
	private String PREFS_NAME = "com.guodong.gps";
	private SharedPreferences sp = null;

	private AsyncConnection mAsyncConnection = null;

	private String stb_id = "";

	@Override
	protected int layoutId() {
		return R.layout.activity_settingfence;
	}

	@Override
	protected void setViews() {
		setTitle(R.string.shezhiweilan, false, 0, 0);
		stb_id = getIntent().getStringExtra("stb_id");
		// Any value other than "insert" selects the read-only display mode.
		tag = getIntent().getStringExtra("tag");

		list = new ArrayList<LatLng>();

		submitButton = (Button) findViewById(R.id.submitbutton);
		submitButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(this);

		sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		mAsyncConnection = AsyncConnection.getDefaultInstance(this);

		// init has to run before either branch, since both use bMap.
		init();
		if (!tag.equals("insert")) {
			showFences();
			isInsert = false;
		} else {
			bMap.setOnMapClickListener(this);
			on_getlocate();
			isInsert = true;

		}
		// Submit starts disabled; only onMapClick enables it, once three points exist.
		submitButton.setEnabled(false);
	}

	private void showFences() {
		// The saved string alternates longitude and latitude, so index i is longitude and i+1
		// latitude; "120.1,30.2,120.3,30.4" yields two points at latitudes 30.2 and 30.4.
		String[] stringlist = getIntent().getStringExtra("latlng").split(",");

		list.clear();
		for (int i = 0; i < stringlist.length; i += 2) {

			LatLng point = new LatLng(Float.parseFloat(stringlist[i + 1]),
					Float.parseFloat(stringlist[i]));

			list.add(point);
		}
		OverlayOptions polygonOption = new PolygonOptions().points(list)
				.stroke(new Stroke(5, 0xAA00FF00)).fillColor(0xAA00FF00);
		bMap.addOverlay(polygonOption);

		// Centres on the first vertex at zoom 15 when at least one point was parsed.
		if (list.size() > 0) {

			MapStatus mMapStatus = new MapStatus.Builder()
					.target(list.get(0)).zoom(15).build();

			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(mMapStatus);

			bMap.setMapStatus(mMapStatusUpdate);
		}
		// Display mode is read-only, so both buttons are hidden.
		submitButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}

	private void init() {
		// 获得MapView的引用
		mapView = (MapView) findViewById(R.id.mapbaidu);

		if (bMap == null) {
			bMap = mapView.getMap();
		}
		// 隐藏缩放控件
		int count = mapView.getChildCount();
		// Hides the map's built-in zoom buttons by finding any ZoomControls child of the MapView.
		for (int i = 0; i < count; i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				child.setVisibility(View.INVISIBLE);
			}
		}
	}

	private boolean isInsert;

	private String tag = "";

	/**
	 * Handle to the polygon currently drawn, so the next tap can remove it before drawing the
	 * updated one.
	 */
	private Overlay polygon = null;

	@Override
	public void onMapClick(LatLng point) {
		// Each tap adds a vertex and a marker; the markers build up until cancel clears the map.
		list.add(point);
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_home_map_point);

		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);

		bMap.addOverlay(option);

		// A polygon needs at least three points. From the third tap on, each tap replaces the
		// polygon with one through all the points.
		if (list.size() >= 3) {

			OverlayOptions polygonOption = new PolygonOptions().points(list)
					.stroke(new Stroke(5, 0xAA00FF00)).fillColor(0xAA00FF00);

			if (polygon != null) {
				polygon.remove();
			}
			polygon = bMap.addOverlay(polygonOption);

			submitButton.setEnabled(true);
			submitButton.setBackgroundResource(R.drawable.button_login_normal);
		}
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mapView.onDestroy();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mapView.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submitbutton) {
			// Repeats the three-point rule from onMapClick, so fewer than three points never open
			// the name dialog.
			if (list.size() >= 3) {

				wlNameText = new EditText(this);
				new AlertDialog.Builder(this)
						.setTitle("请输入围栏名称")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(wlNameText)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										submit();
									}
								}).setNegativeButton("取消", null).show();
			}
		} else if (v.getId() == R.id.cancelbutton) {
			// Cancel wipes every overlay, including the device marker, and all points; in insert
			// mode the location request is sent again so on_deal10044 re-centres and re-marks the
			// map.
			submitButton.setEnabled(false);
			submitButton.setBackgroundResource(R.drawable.button_grey_normal);
			bMap.clear();
			list.clear();
			if (isInsert) {
				on_getlocate();
			}
		}
	}

	/**
	 * Writes the vertices in the same longitude,latitude order that showFences parses.
	 */
	void submit() {
		JSONObject obj = new JSONObject();
		String wl_name = wlNameText.getText().toString();
		String latlng = "";
		for (int i = 0; i < list.size(); i++) {

			LatLng point = list.get(i);
			// Each point adds a leading comma, which is stripped after the loop; points (lat 30,
			// lng 120) and (lat 31, lng 121) build ",120.0,30.0,121.0,31.0" and send
			// "120.0,30.0,121.0,31.0".
			latlng += ("," + point.longitude + "," + point.latitude);
		}
		if (latlng.length() > 0) {
			latlng = latlng.substring(1);
		}
		try {
			obj.put("CmdId", "00031");
			obj.put("stb_id", stb_id);
			obj.put("wl_name", wl_name);
			obj.put("latlng", latlng);
			// The user_id comes from shared preferences, not the intent; "0" is sent if none is
			// stored.
			obj.put("user_id", sp.getString("user_id", "0"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
	}

	// 获取初始化位置
	void on_getlocate() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00044");
			obj.put("stb_id", stb_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
	}

	@Subcriber(tag = "10044")
	void on_deal10044(JSONObject obj) {
		// Whichever value is missing or unparsable stays 0, and the map still moves to and marks
		// the resulting point.
		float latitude = 0, longitude = 0;
		try {
			latitude = Float.parseFloat(obj.getString("latitude"));
			longitude = Float.parseFloat(obj.getString("longitude"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MapStatus mMapStatus = new MapStatus.Builder()
				.target(new LatLng(latitude, longitude)).zoom(15).build();

		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);

		bMap.setMapStatus(mMapStatusUpdate);

		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(new LatLng(latitude, longitude));
		markerOption.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.ic_online));

		bMap.addOverlay(markerOption);
	}
}
