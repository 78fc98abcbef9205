/*
 * Shows a device's recorded track on a Baidu map and replays it as an animated marker. The user
 * picks a start and end time, and on_getTraces sends command 00061. Each "10061" reply is appended
 * to pts and array, and the next page is requested from the last gpstime until an empty page
 * arrives. The first non-empty page starts a Timer that posts "moveicon" every 180 ms. moveicon
 * draws one segment per tick, drops stop markers and posts "showinfowindow" to refresh the speed,
 * time and signal popup. setObj centres the map on a given position, and EventBus registration
 * ends in stoped or onDestroy.
 */
package com.talrora.activity.stb.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.PromptUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class TrajectoryFragment extends Fragment implements View.OnClickListener {
	private String stb_id;
	private AsyncConnection mAsyncConnection;
	private TextView startView = null;
	private TextView endView = null;
	private View datetimedlg;
	private AlertDialog datetimeselectdlg;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog.Builder builder = null;
	private Button setstartbt = null;
	private Button queryButton = null;
	/**
	 * 0 when the picker dialog edits the start time, 1 when it edits the end time; set by
	 * showDateTimeDlg and read by the setstart click.
	 */
	private int currentButtonIndex = 0;
	/**
	 * Raw point records in the same order as pts, so index i in both refers to the same point;
	 * marker titles and info windows index into it.
	 */
	private JSONArray array = null;
	private ImageView btZoomout,btZoomin;
	private MapView mapView = null;
	private BaiduMap bMap = null;
	Marker trackMarker = null;
	Polyline tracks = null;
	/**
	 * Track coordinates accumulated across all reply pages; replaced with a new list on each
	 * query.
	 */
	List<LatLng> pts = null;
	Timer timer = new Timer();
	/**
	 * Index in pts of the point the moving marker currently sits on; moveicon advances it by one
	 * per tick.
	 */
	int currentptx = 0;
	JSONObject obj =null;
	PlaybackTask task = new PlaybackTask();
	MarkerOptions markeropt = null;
	/**
	 * True while more pages may still arrive; moveicon waits at the end of pts instead of stopping
	 * while it is true.
	 */
	private boolean   isplaying = false;
	View inforwindow;
	View inforwindow_Stop;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		// The fragment must be created with a "stb_id" argument; it is sent with every trace
		// request.
		stb_id = getArguments().getString("stb_id");
		mAsyncConnection = AsyncConnection
				.getDefaultInstance(getActivity().getApplicationContext());
		View view = inflater.inflate(R.layout.fragment_stbtrajectory, container,
				false);
		startView = (TextView) view.findViewById(R.id.starttimeview);
		endView = (TextView) view.findViewById(R.id.endtimeview);
		queryButton = (Button) view.findViewById(R.id.bt_gettraces);
		queryButton.setOnClickListener(this);
		startView.setOnClickListener(this);
		endView.setOnClickListener(this);
		btZoomout = (ImageView) view.findViewById(R.id.imageView1);
		btZoomout.setOnClickListener(this);
		btZoomin = (ImageView) view.findViewById(R.id.imageView2);
		btZoomin.setOnClickListener(this);
		inforwindow = LayoutInflater.from(this.getActivity())
				.inflate(R.layout.inforwindow_layout, null);
		inforwindow_Stop = LayoutInflater.from(this.getActivity())
				.inflate(R.layout.inforwindow_stop, null);
		mapView = (MapView) view.findViewById(R.id.mapbaidut);
		bMap = mapView.getMap();
		// Only markers whose title parses to a positive number open the stop popup; the moving
		// marker has no numeric title, so index stays 0 and nothing is shown. The handler always
		// returns false, so the click is not consumed.
		bMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker marker) {
				int index = 0;
				try{
					index = Integer.parseInt(marker.getTitle());
				}catch(Exception e){}
				if(index>0){
					try {
						JSONObject objstop = array.getJSONObject(index);
						
						TextView nameText = (TextView) inforwindow_Stop
								.findViewById(R.id.textView26);
						TextView TimeText = (TextView) inforwindow_Stop
								.findViewById(R.id.textView27);
						TextView gpsnum = (TextView) inforwindow_Stop
								.findViewById(R.id.textView28);
						nameText.setText(objstop.getString("reporttime")+"-");
						TimeText.setText(objstop.getString("starttime"));
						// The stop popup shows the record's reporttime, starttime and stop_len
						// taken from the array entry at the marker's index.
						gpsnum.setText ("停车"+objstop.getString("stop_len")+"分钟");
						bMap.showInfoWindow(new InfoWindow(
								inforwindow_Stop,
								marker.getPosition(), -(int) getResources()
										.getDimension(R.dimen.s78)));
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}});
		// Hides the map's built-in ZoomControls, because the two image buttons handle zooming
		// instead.
		int count = mapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				child.setVisibility(View.INVISIBLE);
			}
		}
		Calendar c = Calendar.getInstance();
		// The start time defaults to eight hours before now and the end time to now, e.g. a query
		// opened at 14:30 spans 6:30 to 14:30. Fields are not zero-padded and the month is shifted
		// from 0-based to 1-based.
		c.add(Calendar.HOUR_OF_DAY, -8);

		String date = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
				+ "-" + c.get(Calendar.DAY_OF_MONTH);
		date = date + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
				+ c.get(Calendar.MINUTE);
		startView.setText(date);
		c = Calendar.getInstance();
		date = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH);
		date = date + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
				+ c.get(Calendar.MINUTE);
		endView.setText(date);
		// setObj may run before the view exists, when bMap is still null; the stored obj is
		// applied here once the map is ready.
		if(obj!=null)
			setObj(obj);
		return view;
	}
	public void setObj(JSONObject obj){
		this.obj = obj;
		MapStatus mMapStatus = null;
		// latitude and longitude arrive as strings; if either is missing or not numeric,
		// mMapStatus stays null and the map is left unchanged.
		try{
		mMapStatus = new MapStatus.Builder().zoom(15.0f)
				.target(new LatLng(Float.parseFloat(obj.getString("latitude")),Float.parseFloat(obj.getString("longitude")))).build();
		}catch(NumberFormatException e){
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (bMap == null || mMapStatus == null)
			return;
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		bMap.setMapStatus(mMapStatusUpdate);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.starttimeview) {
			showDateTimeDlg(0);
		} else if (v.getId() == R.id.endtimeview) {
			showDateTimeDlg(1);
		} else if (v.getId() == R.id.setstart) {
			// Writes the picker values back in the same "year-month-day hour:minute" form that
			// showDateTimeDlg parses, with DatePicker's 0-based month shifted by one.
			String date = datePicker.getYear() + "-"
					+ (datePicker.getMonth() + 1) + "-"
					+ datePicker.getDayOfMonth();
			date = date + " " + timePicker.getCurrentHour() + ":"
					+ timePicker.getCurrentMinute();
			if (currentButtonIndex == 0)
				startView.setText(date);
			else
				endView.setText(date);
			datetimeselectdlg.dismiss();

		} else if (v.getId()==R.id.imageView1) { 
			 // imageView1 zooms out one level and imageView2 zooms in one level from the current
			 // zoom, animated.
			 float currentzoom = bMap.getMapStatus().zoom; 
			 MapStatus mMapStatus = new MapStatus.Builder() 
			 .zoom(currentzoom-1).build(); 
			 MapStatusUpdate mMapStatusUpdate =	MapStatusUpdateFactory .newMapStatus(mMapStatus); 
			 bMap.animateMapStatus(mMapStatusUpdate); 
		}else if (v.getId()==R.id.imageView2) { 
			 float currentzoom = bMap.getMapStatus().zoom; 
			 MapStatus mMapStatus = new MapStatus.Builder() 
			 .zoom (currentzoom+1).build(); 
			 MapStatusUpdate mMapStatusUpdate =	MapStatusUpdateFactory.newMapStatus(mMapStatus); 
			 bMap.animateMapStatus(mMapStatusUpdate); 
		}else if (v.getId()==R.id.bt_gettraces) { 
			 on_getTraces(); 
			
		}
	}

	@SuppressLint("InflateParams")
	void showDateTimeDlg(int index) {
		currentButtonIndex = index;
		Calendar calendar = Calendar.getInstance();
		Date getdate = null;
		datetimedlg = LayoutInflater.from(getActivity()).inflate(
				R.layout.datetimedlg, null);
		datePicker = (DatePicker) datetimedlg
				.findViewById(R.id.datePicker1);
		timePicker = (TimePicker) datetimedlg
				.findViewById(R.id.timePicker1);
		// 24-hour mode matches the HH field of the pattern below.
		timePicker.setIs24HourView(true);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (currentButtonIndex == 0)
			try {
				getdate = sdf.parse(startView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		else
			try {
				getdate = sdf.parse(endView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		calendar.setTime(getdate);
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		setstartbt = (Button) datetimedlg
				.findViewById(R.id.setstart);
		setstartbt.setOnClickListener(this);
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.settimes));
		builder.setView(datetimedlg);
		datetimeselectdlg = builder.create();
		datetimeselectdlg.show();
	}

	void on_getTraces() {
       // Resets all playback state before the first page is requested: overlays are cleared, pts
       // and array are emptied and the cursor returns to 0.
       bMap.clear();
       pts = new ArrayList<LatLng>();
	   JSONObject obj = new JSONObject();
	   currentptx = 0;
       array = new JSONArray();
		try {
			obj.put("CmdId", "00061");
			obj.put("stb_id", stb_id);
			obj.put("starttime", startView.getText());
			obj.put("endtime", endView.getText());
			// The first request sends an empty currenttime; follow-up requests in on_deal061 send
			// the last received gpstime instead.
			obj.put("currenttime","");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
		PromptUtil.showProgressDialog(getActivity(), "提示", "正在请求数据，请稍后");
	}

	@Subcriber(tag = "10061")
	private synchronized void on_deal061(JSONObject obj) {
		PromptUtil.dissmisProgressDialog();
		try {
			JSONArray tarray = obj.getJSONArray("list");
			// Each record's clatitude/clongitude goes into pts and the whole record into array,
			// keeping both lists aligned by index.
			for (int i = 0; i < tarray.length(); i++) {
				LatLng position = new LatLng(tarray.getJSONObject(i)
						.getDouble("clatitude"), tarray.getJSONObject(i)
						.getDouble("clongitude"));

				pts.add(position);
				array.put(tarray.getJSONObject(i));
			}
			// An empty first page means no track in the range: only a toast is shown and no
			// further request is sent.
			if(tarray.length()==0&&pts.size()==0){
				PromptUtil.showToast(getActivity(), "当前时间段不存在轨迹,请重新设定时间段。");
				return;
			}
			// An empty page after earlier data marks the end of paging, so moveicon may stop the
			// timer once it reaches the last point.
			if(tarray.length()==0&&pts.size()>0){
				this.isplaying = false;
				return;
			}
			// pts holds exactly this page only when it is the first non-empty page, e.g. 50 of 50.
			// A later page of 30 gives 80 against 30 and only appends, so playback starts once per
			// query.
			if(pts.size()==tarray.length()&&pts.size()>0){
				this.isplaying = true;
				task.cancel();
				timer.cancel();
				// A cancelled java.util.Timer cannot schedule again, so a fresh Timer and a fresh
				// task are created before scheduling at a 180 ms delay and period.
				timer = new Timer();
				task = new PlaybackTask();
				PromptUtil.dissmisProgressDialog();
				timer.schedule(task, 180, 180);
			}
			// request the next batch, continuing after the last received point
			 JSONObject obj1 = new JSONObject();
				try {
					obj1.put("CmdId", "00061");
					obj1.put("stb_id", stb_id);
					obj1.put("starttime", startView.getText());
					obj1.put("endtime", endView.getText());
					obj1.put("currenttime", array.getJSONObject(array.length()-1).getString("gpstime"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Subcriber(tag = "showinfowindow")
	void showInfoWindow(String strindex) {
		int index = Integer.parseInt(strindex);
		TextView nameText = (TextView) inforwindow
				.findViewById(R.id.textView1);
		TextView TimeText = (TextView) inforwindow
				.findViewById(R.id.textView2);
		TextView gpsnum = (TextView) inforwindow
				.findViewById(R.id.textView3);
		ImageView gsmview = (ImageView) inforwindow
				.findViewById(R.id.imageView1);
		String gsmstr = "0";
		int gsmnum = 0;
		try {
			nameText.setText("速度"+array.getJSONObject(index).getString("speed")+"km/h  ");
			// Shows gpstime without its first five characters, with 'T' replaced by a space.
			TimeText.setText(array.getJSONObject(index).getString("gpstime").substring(5).replace('T', ' '));
			gpsnum.setText(array.getJSONObject(index).getString("sitenum"));
			gsmstr = array.getJSONObject(index).getString("gsmnum");
			gsmnum = Integer.parseInt(gsmstr);
			// The gsmnum value is bucketed by integer division by 6 into six icon levels, e.g. 20
			// gives 3 and anything from 30 up gives level 5.
			gsmnum = gsmnum / 6;
			if (gsmnum == 0)
				gsmview.setImageResource(R.drawable.vip2_tixing_0);
			else if (gsmnum == 1)
				gsmview.setImageResource(R.drawable.vip2_tixing_1);
			else if (gsmnum == 2)
				gsmview.setImageResource(R.drawable.vip2_tixing_2);
			else if (gsmnum == 3)
				gsmview.setImageResource(R.drawable.vip2_tixing_3);
			else if (gsmnum == 4)
				gsmview.setImageResource(R.drawable.vip2_tixing_4);
			else
				gsmview.setImageResource(R.drawable.vip2_tixing_5);

		
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If a JSON read fails before gsmnum is fetched, gsmstr is still "0" and the level-0 icon
		// is set here.
		gsmnum = Integer.parseInt(gsmstr);
		gsmnum = gsmnum / 6;
		if (gsmnum == 0)
			gsmview.setImageResource(R.drawable.vip2_tixing_0);
		else if (gsmnum == 1)
			gsmview.setImageResource(R.drawable.vip2_tixing_1);
		else if (gsmnum == 2)
			gsmview.setImageResource(R.drawable.vip2_tixing_2);
		else if (gsmnum == 3)
			gsmview.setImageResource(R.drawable.vip2_tixing_3);
		else if (gsmnum == 4)
			gsmview.setImageResource(R.drawable.vip2_tixing_4);
		else
			gsmview.setImageResource(R.drawable.vip2_tixing_5);

		bMap.hideInfoWindow();
		bMap.showInfoWindow(new InfoWindow(
				inforwindow, trackMarker.getPosition(), -(int) getResources()
						.getDimension(R.dimen.s78)));

	}
	
	@Subcriber(tag = "moveicon")
	 void moveicon(String strindex) {
		try {
			// With 3 points, ticks at currentptx 0 and 1 draw segments 0-1 and 1-2; at 2 the
			// cursor is past size-2 and the handler either waits for more pages or cancels the
			// timer.
			if (currentptx > pts.size() - 2&&isplaying) {
				return;
			}
			if (currentptx > pts.size() - 2&&!isplaying) {
				task.cancel();
				timer.cancel();
				return;
			}
			// The first tick centres the map on the first point and creates the moving marker
			// there.
			if (currentptx == 0) {
				MapStatus mMapStatus = new MapStatus.Builder()
						.target(pts.get(currentptx)).build();
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
						.newMapStatus(mMapStatus);
				bMap.setMapStatus(mMapStatusUpdate);
				markeropt = new MarkerOptions();
				markeropt
						.position(new LatLng(0, 0))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_online));
				trackMarker = (Marker) bMap.addOverlay(markeropt);
				trackMarker.setPosition(pts.get(currentptx));
			}
			JSONObject stopMarkerObj = array.getJSONObject(currentptx);
			// A point whose stop_len is over 10 gets a stop marker (a missing or non-numeric one counts
			// as 0). Its title holds the index into array so the marker click handler can look the
			// record up again.
			if(stopMarkerObj.optInt("stop_len")>10){
				MarkerOptions stopmarkeropt = new MarkerOptions();
				stopmarkeropt
						.position(new LatLng(Float.parseFloat(stopMarkerObj.getString("clatitude")), Float.parseFloat(stopMarkerObj.getString("clongitude"))))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_stop));
				stopmarkeropt.title(""+currentptx);
				bMap.addOverlay(stopmarkeropt);
			}
			
			currentptx++;
			trackMarker.setPosition(pts.get(currentptx));
			// Two-element view covering the previous and the new point, so each tick adds a single
			// blue segment.
			List<LatLng> tmppts = pts.subList(currentptx-1, currentptx+1);
			OverlayOptions polylineOptions = new PolylineOptions()
					.points(tmppts);
			Polyline polyline = (Polyline) bMap.addOverlay(polylineOptions);
			polyline.setColor(Color.BLUE);
			polyline.setWidth((int) getResources().getDimension(R.dimen.s7));
			
			Projection projection = bMap.getProjection();
			Point point = projection
					.toScreenLocation(trackMarker.getPosition());
			// The map is re-centred only when the marker's screen position falls outside the
			// MapView bounds.
			if ((point.x < 0 || point.x > mapView.getWidth())
					|| (point.y < 0 || point.y > mapView.getHeight())) {
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
						.newMapStatus(new MapStatus.Builder().target(
								trackMarker.getPosition()).build());
				bMap.setMapStatus(mMapStatusUpdate);
			}
			// Refreshes the info window for the point just reached.
			EventBus.getDefault().post(currentptx + "", "showinfowindow");
		} catch (Exception e) {
			Log.v("str", e.toString());
		}
	}

	/**
	 * Runs on the Timer's thread and only posts the "moveicon" event, leaving the map work to the
	 * subscriber.
	 */
	class PlaybackTask extends TimerTask {
		@Override
		public synchronized void run() {
			EventBus.getDefault().post(currentptx + "", "moveicon");
		}
	};

	/**
	 * Stops playback and unsubscribes from EventBus, so no further "moveicon" or reply events
	 * reach this fragment.
	 */
	public void stoped() {
		timer.cancel();
		task.cancel();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

}
