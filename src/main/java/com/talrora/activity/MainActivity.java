/*
 * Shows the user's devices on a Baidu map with a row of selectable cards, and lets the user follow
 * one device live. setViews wires the views and the sliding menu, then sends an update check and a
 * device-list request over the shared socket connection. Event-bus subscribers turn incoming JSON
 * into state: on_deal16 rebuilds cards and markers from the list, on_deal45 moves the followed
 * marker and refreshes its info window, and on_deal10057 draws the track polyline. The JSON list
 * in array, the stb_id-to-Marker map and current_array_index must stay in step, because buttons
 * read the selected entry by index while map lookups go by stb_id. Tracking runs a background
 * thread that posts a bus event every ten seconds until istracked is cleared.
 */
package com.talrora.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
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
import com.huawei.android.pushagent.api.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.bradalia.R;
import com.talrora.activity.account.AccountMentActivity;
import com.talrora.activity.stb.AllStbActivity;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.base.BaseActivity;
import com.talrora.base.ForegroundService;
import com.talrora.base.Globle;
import com.talrora.base.PromptUtil;
import com.talrora.base.UpdataService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Acts as its own click, marker-click and map-click listener, so every button, menu row and card
 * click is dispatched through the single onClick switch by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener {

	/**
	 * Built in setSlidingMenu; opened from ll_show_menu and toggled by selectitem.
	 */
	private SlidingMenu menu;
	/**
	 * Holds one card per device; emptied before each reload so cards are not duplicated.
	 */
	private LinearLayout scrollview = null;
	private LinearLayout rl = null;
	/**
	 * Shared connection that every outgoing request in this class is sent through.
	 */
	AsyncConnection mAsyncConnection = null;
	Intent intent = null;
	/**
	 * Taken from the launching intent and sent with the device-list request and to child screens.
	 */
	String user_id = "";
	/**
	 * Empty until a card is clicked or selectitem runs, and it is the id that the track and trace
	 * requests send.
	 */
	String current_stb_id = "";
	LayoutInflater layoutInflater = null;
	/**
	 * Device list from the latest on_deal16; entries are read for stb_id, stb_name, coordinates,
	 * times, issleep, gsmnum and sitenum.
	 */
	JSONArray array = new JSONArray();
	private MapView mapView = null;
	private BaiduMap aMap = null;
	Marker marker = null;
	TextView TimeText = null;
	/**
	 * Index into array of the selected device; starting at 0 makes the first entry the default
	 * target of the bottom buttons.
	 */
	int current_array_index = 0;
	/**
	 * Keyed by stb_id, so card clicks, selectitem and on_deal45 can find a marker and its
	 * extra-info bundle.
	 */
	Map<String, Marker> map = new HashMap<String, Marker>();
	private ImageView alarmmenue = null;
	private ImageView frashbutton = null;

	@Override
	protected int layoutId() {
		return R.layout.activity_main;
	}

	/**
	 * Order matters: the connection must exist before checkUpdate and on_getDatas send, init must
	 * set aMap before any list arrives, and frashbutton and operatingAnim must be set before
	 * on_getDatas starts the spin.
	 */
	@Override
	protected void setViews() {
		mAsyncConnection = AsyncConnection.getDefaultInstance(this);
		promptview = (TextView) findViewById(R.id.textView1);
		promptview.setVisibility(View.INVISIBLE);
		setSlidingMenu();
		alarmmenue = (ImageView) findViewById(R.id.button_alarm);
		alarmmenue.setOnClickListener(this);
		rl = (LinearLayout) findViewById(R.id.optviews);
		init();
		LinearLayout ll_show_menu = (LinearLayout) findViewById(R.id.ll_show_menu);
		ll_show_menu.setOnClickListener(this);
		// user_id is read here so it is set before on_getDatas sends it at the end of this method.
		intent = this.getIntent();
		this.user_id = intent
				.getStringExtra("user_id");
		this.username = intent
				.getStringExtra("username");
		scrollview = (LinearLayout) findViewById(R.id.scrollview1);
		buttonMain = (TextView) findViewById(R.id.button_main);
		buttonMain.setOnClickListener(this);
		btstate = (TextView) findViewById(R.id.carstate);
		btstate.setOnClickListener(this);
		btstatistic = (TextView) findViewById(R.id.carstatistic);
		btstatistic.setOnClickListener(this);
		bttrace = (TextView) findViewById(R.id.cartrace);
		bttrace.setOnClickListener(this);
		btsetting = (TextView) findViewById(R.id.carsetting);
		btsetting.setOnClickListener(this);
		zoomin = (ImageView) findViewById(R.id.bt_home_zoomin);
		zoomin.setOnClickListener(this);
		zoomout = (ImageView) findViewById(R.id.bt_home_zoomout);
		zoomout.setOnClickListener(this);
		swtcher = (ImageView) findViewById(R.id.ic_home_switch);
		swtcher.setOnClickListener(this);
		panel = (LinearLayout) findViewById(R.id.contaner_home_rl);
		track = (ImageView) findViewById(R.id.imageView1);
		track.setOnClickListener(this);
		// pts must exist before a card click or on_deal10057 clears it.
		pts = new ArrayList<LatLng>();
		checkUpdate();
		frashbutton = (ImageView) findViewById(R.id.stb_frash);
		frashbutton.setOnClickListener(this);
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.frashrotation);
		// A linear interpolator keeps the refresh icon spinning at constant speed.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		on_getDatas();
	}

	/**
	 * Sends the list request with user_id, shows a progress dialog and starts the refresh spin;
	 * on_deal16 later dismisses the dialog and stops the spin.
	 */
	void on_getDatas() {
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("CmdId", "00016");
			jsobj.put("user_id", user_id);
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
			PromptUtil.showProgressDialog(MainActivity.this, R.string.prompt, R.string.wait);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Outside the try, so the spin starts even if building the request fails.
		frashbutton.startAnimation(operatingAnim);
	}

	/**
	 * Sends the currently selected stb_id; reached through on_trackstb each time the tracking
	 * thread posts.
	 */
	void on_trackStb() {
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("CmdId", "00045");
			jsobj.put("stb_id", current_stb_id);
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Carries only the command id; checkVersion reads the url and version fields of the matching
	 * subscriber's object.
	 */
	void checkUpdate(){
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("CmdId", "00063");
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * aMap is fetched once; map clicks go to onMapClick, and the built-in zoom controls are hidden
	 * because zoomin and zoomout drive the zoom.
	 */
	private void init() {
		mapView = (MapView) findViewById(R.id.mapbaidu);
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.setOnMapClickListener(this);
		mapView.showZoomControls(false);
	}

	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	private void initSlider() {
		layoutInflater = LayoutInflater.from(this);
		for (int i = 0; i < array.length(); i++) {
			View convertView = layoutInflater.inflate(
					R.layout.main_sliderview_item, null);
			convertView.setOnClickListener(this);
			// This index tag is replaced below by the stb_id once the entry parses; the index
			// itself is kept under the R.id.textView1 key.
			convertView.setTag(i);
			TextView textview = (TextView) convertView
					.findViewById(R.id.textView1);
			textview.setOnClickListener(this);
			ImageView tagshow = (ImageView) convertView
					.findViewById(R.id.imageView7);
			JSONObject obj;
			try {
				obj = array.getJSONObject(i);
				textview.setText(obj.getString("stb_name"));
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.position(new LatLng(obj.getDouble("clatitude"), obj
						.getDouble("clongitude")));
				ImageLoader.getInstance().displayImage(
						Globle.baseImgUrl + obj.getString("stb_id") + ".jpg",
						tagshow);
				// Replacing T with a space lets timestamps of the form date T time match the
				// yyyy-MM-dd HH:mm:ss pattern.
				String rpttime = obj.getString("reporttime").replace('T', ' ');
				String gpstime = obj.getString("gpstime").replace('T', ' ');
				// An empty report time falls back to the epoch, which makes the computed age huge,
				// so the marker gets the offline icon.
				if (rpttime.equals("")) {
					rpttime = "1970-01-01 00:00:00";
				}
				// The pattern is reapplied before each parse because simple is shared with onClick
				// and on_deal45.
				simple.applyPattern("yyyy-MM-dd HH:mm:ss");
				Date date = simple.parse(rpttime) ;
				Date nowDate = new Date();
				// Age in seconds; a report 20 minutes old gives 1200, above 900, so offline icon,
				// while one 5 minutes old gives 300 and takes the online branch.
				long gpstimeplus = (nowDate.getTime()-date.getTime())/1000;
				// no report for more than 15 minutes counts as offline
				if (gpstimeplus > 900) {
					markerOption.title(obj.getString("stb_name"));
					markerOption
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_offline));
				} else {
					markerOption.title(obj.getString("stb_name"));
					// issleep equal to 1 after trimming gives blue text and the static marker; any
					// other value gives green text and the online icon.
					if(obj.getString("issleep").trim().equals("1")){
						textview.setTextColor(Color.BLUE);
						markerOption
							.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.staticmarker));
					}else{
						textview.setTextColor(Color.GREEN);
						markerOption.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_online));
					}
					markerOption.perspective(true);
				}
				aMap.setOnMarkerClickListener(this);
				convertView.setTag(obj.getString("stb_id"));
				// The index string under this key is parsed back into current_array_index by the
				// default onClick branch.
				convertView.setTag(R.id.textView1, String.valueOf(i));
				marker = (Marker) aMap.addOverlay(markerOption);
				Bundle bundle = new Bundle();
				// Stores the GPS time without its first five characters, so a yyyy-MM-dd HH:mm:ss
				// value shows as MM-dd HH:mm:ss; strings of five or fewer characters are kept
				// whole.
				bundle.putString("rpttime", gpstime.length() > 5 ? gpstime.substring(5) : gpstime);
				bundle.putString("stb_id", obj.getString("stb_id"));
				bundle.putString("gsmnum", obj.getString("gsmnum"));
				bundle.putString("sitenum", obj.getString("sitenum"));
				
				marker.setExtraInfo(bundle);
				// A repeated stb_id replaces the earlier entry in map, while both markers remain
				// on the map.
				map.put(obj.getString("stb_id"), marker);
				textview.setOnClickListener(this);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Resources r = this.getResources();
			// Every card gets the same fixed size and margins from dimension resources.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(int) r.getDimension(R.dimen.s140),
					(int) r.getDimension(R.dimen.s150));
			lp.leftMargin = (int) r.getDimension(R.dimen.s10);
			lp.topMargin = (int) r.getDimension(R.dimen.s30);
			convertView.setLayoutParams(lp);
			scrollview.addView(convertView);
		}
		// Centers at zoom 15 on the first entry's marker, which relies on that entry having been
		// put into map above.
		if (array.length() > 0) {
			try {
				String stb_id = array.getJSONObject(0).getString("stb_id");
				MapStatus mMapStatus = new MapStatus.Builder()
						.target(map.get(stb_id).getPosition()).zoom(15)
						.build();
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
						.newMapStatus(mMapStatus);
				aMap.setMapStatus(mMapStatusUpdate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Subcriber(tag = "10016")
	private void on_deal16(JSONObject obj) {
		try {
			array = obj.getJSONArray("list");
			initSlider();
			PromptUtil.dissmisProgressDialog();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Outside the try, so the spin stops even when the list cannot be read.
		frashbutton.clearAnimation();
	}

	/**
	 * TOUCHMODE_NONE means the menu cannot be dragged open; it opens only through ll_show_menu,
	 * and the behind offset leaves that much of the content visible while it is open.
	 */
	private void setSlidingMenu() {
		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setShadowWidthRes(R.dimen.s0);
		menu.setBehindOffsetRes(R.dimen.s230);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		View leftmenu = LayoutInflater.from(this).inflate(
				R.layout.main_leftmenu, null, false);
		LinearLayout ll_all_stb = (LinearLayout) leftmenu
				.findViewById(R.id.ll_all_stb);
		LinearLayout ll_account_manage = (LinearLayout) leftmenu
				.findViewById(R.id.ll_account_manage);
		LinearLayout ll_alarm = (LinearLayout) leftmenu
				.findViewById(R.id.ll_alarm);
		LinearLayout ll_offline_maps = (LinearLayout) leftmenu
				.findViewById(R.id.ll_offline_maps);
		LinearLayout ll_exit = (LinearLayout) leftmenu
				.findViewById(R.id.ll_exit);
		LinearLayout ll_lock = (LinearLayout) leftmenu
				.findViewById(R.id.ll_lock);
		LinearLayout pwdchenge = (LinearLayout) leftmenu
				.findViewById(R.id.pwdchenge);
		
		ll_all_stb.setOnClickListener(this);
		ll_account_manage.setOnClickListener(this);
		ll_alarm.setOnClickListener(this);
		ll_offline_maps.setOnClickListener(this);
		ll_exit.setOnClickListener(this);
		ll_lock.setOnClickListener(this);
		pwdchenge.setOnClickListener(this);
		menu.setMenu(leftmenu);
	}

	/**
	 * Exit confirmation opened from ll_exit; the negative button does nothing.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unregisters the push account, finishes the activity, disconnects the socket,
				// stops ForegroundService and deletes the listed push tag.
				MiPushClient.unsetUserAccount(MainActivity.this, username, null);
				MainActivity.this.finish();
				intent = new Intent(MainActivity.this, ForegroundService.class);
				mAsyncConnection.disconnect();
				stopService(intent);
				List<String> list = new ArrayList<String>();
				list.add("username");
				PushManager.deleteTags(MainActivity.this, list);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	private Animation operatingAnim = null;
	private LinearLayout panel = null;
	private ImageView zoomin = null;
	private ImageView zoomout = null;
	private ImageView swtcher = null;
	private ImageView track = null;
	TextView buttonMain = null;
	TextView btstate = null;
	TextView btstatistic = null;
	TextView bttrace = null;
	TextView btsetting = null;
	/**
	 * Written on the UI thread and read by the tracking loop; volatile makes the loop see the
	 * change to false.
	 */
	private volatile boolean istracked = false;
	private String username = "";
	private TextView promptview = null;
	
	/**
	 * Before dispatching, reads stb_id and stb_name of the selected entry; with an empty array or
	 * an out-of-range index the JSONException is caught and both stay empty strings.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void onClick(View view) {
		
		String stb_id = "";
		String stb_name = "";
		try {
			JSONObject tobj = array.getJSONObject(current_array_index);
			stb_id = tobj.getString("stb_id");
			stb_name = tobj.getString("stb_name");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		switch (view.getId()) {
		case R.id.ll_show_menu:
			menu.showMenu();
			break;
		case R.id.button_alarm: {
			Intent intent3 = new Intent(MainActivity.this,
					AlarmActivityStb.class);
			intent3.putExtra("stb_id", stb_id);
			intent3.putExtra("stb_name", stb_name);
			startActivity(intent3);
			break;
		}
		case R.id.button_main:
			// The five bottom buttons each open MainStbActivity with the selected stb_id and
			// user_id, differing only by index 0 through 4.
			intent = new Intent(MainActivity.this, MainStbActivity.class);
			intent.putExtra("index", 0);
			try {
				intent.putExtra("stb_id", array
						.getJSONObject(current_array_index).getString("stb_id"));
				intent.putExtra("user_id", user_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		case R.id.carstate:
			intent = new Intent(MainActivity.this, MainStbActivity.class);
			intent.putExtra("index", 1);
			try {
				intent.putExtra("stb_id", array
						.getJSONObject(current_array_index).getString("stb_id"));
				intent.putExtra("user_id", user_id);
				intent.putExtra("stb_name", array
						.getJSONObject(current_array_index)
						.getString("stb_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		case R.id.carstatistic:
			intent = new Intent(MainActivity.this, MainStbActivity.class);
			intent.putExtra("index", 2);
			try {
				intent.putExtra("stb_id", array
						.getJSONObject(current_array_index).getString("stb_id"));
				intent.putExtra("user_id", user_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		case R.id.cartrace:
			intent = new Intent(MainActivity.this, MainStbActivity.class);
			intent.putExtra("index", 3);
			try {
				intent.putExtra("stb_id", array
						.getJSONObject(current_array_index).getString("stb_id"));
				intent.putExtra("user_id", user_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		case R.id.carsetting:
			intent = new Intent(MainActivity.this, MainStbActivity.class);
			intent.putExtra("index", 4);
			try {
				intent.putExtra("stb_id", array
						.getJSONObject(current_array_index).getString("stb_id"));
				intent.putExtra("user_id", user_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		case R.layout.main_sliderview_item:
			break;
		case R.id.bt_home_zoomin: {
			// Steps one zoom level, for example 15 to 16, with animation.
			float currentzoom = aMap.getMapStatus().zoom;
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(new MapStatus.Builder().zoom(currentzoom + 1)
							.build());
			aMap.animateMapStatus(mMapStatusUpdate);
			break;
		}
		case R.id.bt_home_zoomout: {
			float currentzoom = aMap.getMapStatus().zoom;
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(new MapStatus.Builder().zoom(currentzoom - 1)
							.build());
			aMap.animateMapStatus(mMapStatusUpdate);
			break;
		}
		case R.id.ic_home_switch:
			// A visible panel slides right by 1.5 of its own width over 500 ms and is hidden; a
			// hidden one slides in from one width to its place and is shown, and the arrow icon
			// swaps to match.
			animationSet = new AnimationSet(true);
			if (panel.getVisibility() == View.VISIBLE) {
				tranlate = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.5f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				tranlate.setDuration(500);
				animationSet.addAnimation(tranlate);
				panel.startAnimation(animationSet);
				panel.setVisibility(View.INVISIBLE);
				swtcher.setImageResource(R.drawable.ic_map_left_arrow);
			} else {
				tranlate = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				tranlate.setDuration(500);
				animationSet.addAnimation(tranlate);
				panel.startAnimation(animationSet);
				panel.setVisibility(View.VISIBLE);
				swtcher.setImageResource(R.drawable.ic_map_right_arrow);
			}
			break;
		case R.id.imageView1:
			animationSet = new AnimationSet(true);
			// Starting removes any old polyline and points, slides the prompt in from the left,
			// records the start time and starts the polling thread.
			if(!istracked){
				if(tracks!=null){
					tracks.remove();
					pts.clear();
				}
				tranlate = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				tranlate.setDuration(1000);
				animationSet.addAnimation(tranlate);
				promptview.clearAnimation();
				promptview.startAnimation(animationSet);
				promptview.setVisibility(View.VISIBLE);
				simple.applyPattern("yyyy-MM-dd HH:mm:ss");
				// Sent as starttime by getTraceList, so the drawn trace covers only the time since
				// tracking began.
				trackStartTime = simple.format(new Date());
				istracked = true;
				// request the tracked position every 10 seconds while tracking
				myThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						while(istracked){
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								return;
							}
							EventBus.getDefault().post("track_stb", "track_stb");
						}
					}
				});
				myThread.start();
				track.setImageResource(R.drawable.ic_map_arrow1);
			}else{
				// Stopping clears the start time, slides the prompt out and removes the drawn
				// track.
				trackStartTime = "";
				tranlate = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				tranlate.setDuration(1000);
				animationSet.addAnimation(tranlate);
				promptview.clearAnimation();
				promptview.startAnimation(animationSet);
				promptview.setVisibility(View.INVISIBLE);
				if(tracks!=null){
					tracks.remove();
				}
				// Cleared before the interrupt, so a thread that is between sleeping and posting
				// also exits at its next loop check.
				istracked = false;
				myThread.interrupt();
				track.setImageResource(R.drawable.ic_map_arrow);
			}
			break;
		case R.id.stb_frash:
			on_frash_stb();
			break;

		case R.id.ll_all_stb:
			Intent intent1 = new Intent(MainActivity.this,
					AllStbActivity.class);
			intent1.putExtra("user_id", user_id);
			startActivity(intent1);
			break;
		case R.id.ll_account_manage:
			Intent intent2 = new Intent(MainActivity.this,
					AccountMentActivity.class);
			intent2.putExtra("user_id", user_id);
			startActivity(intent2);
			break;
		case R.id.ll_alarm: {
			Intent intent3 = new Intent(MainActivity.this,
					AlarmActivity.class);
			startActivity(intent3);
			break;
		}
		case R.id.ll_offline_maps:
			Intent intent4 = new Intent(MainActivity.this,
					ActivityMapOffline.class);
			startActivity(intent4);
			break;
		case R.id.ll_lock:
			
			break;
		case R.id.pwdchenge:
			Intent intent6 = new Intent(MainActivity.this,
					Activity_Password.class);
			intent6.putExtra("user_id", user_id);
			startActivity(intent6);
			break;
		case R.id.ll_exit:
			dialog();
			break;
		default:
			// Card clicks land here: the card's tag is its stb_id, which becomes current_stb_id,
			// and the map centers on that marker and opens its info window.
			if (view.getTag() != null) {
				String stbid = view.getTag().toString();
				current_stb_id = stbid;
				if (map.containsKey(stbid)) {
					MapStatus mMapStatus = new MapStatus.Builder()
							.target(map.get(stbid).getPosition())
							.build();
					MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
							.newMapStatus(mMapStatus);
					aMap.setMapStatus(mMapStatusUpdate);
					View inforwindow = layoutInflater.inflate(
							R.layout.inforwindow_layout, null);
					TextView nameText = (TextView) inforwindow
							.findViewById(R.id.textView1);
					String namestr = map.get(stbid).getTitle();
					// Pads short names to ten characters, for example abc plus 21 spaces cut to
					// ten gives abc and seven spaces; names of ten or more are unchanged.
					if(namestr.length()<10){
						namestr = (namestr+"                     ").substring(0, 10);
					}
					nameText.setText(namestr);
					TimeText = (TextView) inforwindow
							.findViewById(R.id.textView2);
					Bundle bundle = map.get(stbid).getExtraInfo();
					TimeText.setText(bundle.getString("rpttime"));
					TextView gpsnum = (TextView) inforwindow.findViewById(R.id.textView3);
					gpsnum.setText(bundle.getString("sitenum"));
					ImageView gsmview = (ImageView) inforwindow.findViewById(R.id.imageView1);
					String gsmstr = bundle.getString("gsmnum");
					// Integer division picks a bar image, for example 17 gives 2 and tixing_2,
					// while 30 or more gives 5 or above and falls to tixing_5.
					int gsmnum = Integer.parseInt(gsmstr)/6;
					if(gsmnum==0){
						gsmview.setImageResource(R.drawable.vip2_tixing_0);
					}else if(gsmnum==1){
						gsmview.setImageResource(R.drawable.vip2_tixing_1);
					}else if(gsmnum==2){
						gsmview.setImageResource(R.drawable.vip2_tixing_2);
					}else if(gsmnum==3){
						gsmview.setImageResource(R.drawable.vip2_tixing_3);
					}else if(gsmnum==4){
						gsmview.setImageResource(R.drawable.vip2_tixing_4);
					}else{
						gsmview.setImageResource(R.drawable.vip2_tixing_5);
					}
					// The negative offset lifts the info window above the marker icon.
					aMap.showInfoWindow(new InfoWindow(inforwindow, map
							.get(stbid).getPosition(), -(int) this
							.getResources().getDimension(R.dimen.s78)));
					current_array_index = Integer.parseInt(view.getTag(
							R.id.textView1).toString());
					// Clearing pts on a new selection keeps points from another device out of the
					// next track.
					pts.clear();
				}
			}
			break;
		}
	}

	/**
	 * Reused for each panel and prompt slide in onClick.
	 */
	AnimationSet animationSet;
	TranslateAnimation tranlate = null;
	/**
	 * The polyline currently drawn for tracking, removed before a new one is added.
	 */
	Polyline tracks = null;
	List<LatLng> pts = null;
	private String trackStartTime = "";
	private Thread myThread = null;
	private SimpleDateFormat simple = new SimpleDateFormat();

	/**
	 * Applies only when the reply's stb_id matches the selected entry: moves its marker, updates
	 * the bundle's time and icon, recenters and reopens the info window. getTraceList is called
	 * afterwards in every case, even when the ids differ or parsing fails.
	 */
	@Subcriber(tag = "10045")
	private void on_deal45(JSONObject obj) {
		try {
			if (array.getJSONObject(current_array_index).getString("stb_id")
					.equals(obj.getString("stb_id"))) {
				Marker trackmarker = map.get(obj.getString("stb_id"));
				LatLng point = new LatLng(obj.getDouble("latitude"),
						obj.getDouble("longitude"));
				trackmarker.setPosition(point);
				Bundle bundle = trackmarker.getExtraInfo();
				String gpstime = obj.getString("reporttime").replace('T',
						' ');
				if (gpstime.equals("")) {
					gpstime = "1970-01-01 00:00:00";
				}
				// Stores the full time here, unlike initSlider, and the display line below trims
				// it with substring(5).
				bundle.putString("rpttime", gpstime);
				simple.applyPattern("yyyy-MM-dd HH:mm:ss");
				Date date = simple.parse(gpstime) ;
				Date now = new Date();
				long gpstimeplus = (now.getTime()-date.getTime())/1000;
				// The icon is first chosen from issleep, then overridden with the offline icon
				// when the report is older than 900 seconds.
				if(obj.getString("issleep").trim().equals("1")){
					trackmarker.setIcon(BitmapDescriptorFactory
						.fromResource(R.drawable.staticmarker));
				}else{
					trackmarker.setIcon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_online));
				}
				if (gpstimeplus > 900) {
					trackmarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_offline));
				}
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
						.newMapStatus(new MapStatus.Builder().target(
								point).build());
				aMap.setMapStatus(mMapStatusUpdate);
				View inforwindow = layoutInflater.inflate(
						R.layout.inforwindow_layout, null);
				TextView nameText = (TextView) inforwindow
						.findViewById(R.id.textView1);
				nameText.setText(trackmarker.getTitle());
				TimeText = (TextView) inforwindow
						.findViewById(R.id.textView2);
				TimeText.setText(bundle.getString("rpttime").substring(5));
				TextView gpsnum = (TextView) inforwindow.findViewById(R.id.textView3);
				gpsnum.setText(bundle.getString("sitenum"));
				ImageView gsmview = (ImageView) inforwindow.findViewById(R.id.imageView1);
				int gsmnum = Integer.parseInt(bundle.getString("gsmnum"))/6;
				if(gsmnum==0){
					gsmview.setImageResource(R.drawable.vip2_tixing_0);
				}else if(gsmnum==1){
					gsmview.setImageResource(R.drawable.vip2_tixing_1);
				}else if(gsmnum==2){
					gsmview.setImageResource(R.drawable.vip2_tixing_2);
				}else if(gsmnum==3){
					gsmview.setImageResource(R.drawable.vip2_tixing_3);
				}else if(gsmnum==4){
					gsmview.setImageResource(R.drawable.vip2_tixing_4);
				}else{
					gsmview.setImageResource(R.drawable.vip2_tixing_5);
				}
				aMap.showInfoWindow(new InfoWindow(inforwindow, point, -(int) this
						.getResources().getDimension(R.dimen.s78)));
				// If the marker's screen point lies outside the map view's width or height, the
				// map is centered on it again.
				Projection projection = aMap.getProjection();
				Point pointge = projection.toScreenLocation(trackmarker.getPosition());
				if(pointge.x<0||pointge.x>mapView.getWidth()||pointge.y<0||pointge.y>mapView.getHeight()){
					mMapStatusUpdate = MapStatusUpdateFactory
							.newMapStatus(new MapStatus.Builder().target(
									trackmarker.getPosition()).build());
					aMap.setMapStatus(mMapStatusUpdate);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		getTraceList();
	}

	/**
	 * Sends current_stb_id and trackStartTime; when tracking is off trackStartTime is an empty
	 * string.
	 */
	private void getTraceList() {
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("CmdId", "00057");
			jsobj.put("stb_id", current_stb_id);
			jsobj.put("starttime", trackStartTime);
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Subcriber(tag = "10057")
	private void on_deal10057(JSONObject obj) {
		pts.clear();
		try {
			String s = "" + obj.getString("stb_id");
			JSONArray jarray = obj.getJSONArray("list");
			if(jarray.length()>1){
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jobject = jarray.getJSONObject(i);
					LatLng point = new LatLng(jobject.getDouble("latitude"), jobject.getDouble("longitude"));
					pts.add(point);
				}
				// The previous polyline is removed so only one track is shown, drawn blue at width
				// 10.
				if(tracks!=null){
					tracks.remove();
				}
				OverlayOptions polylineOptions = new PolylineOptions().points(pts);
				tracks = (Polyline)aMap.addOverlay(polylineOptions); 
				tracks.setColor(Color.BLUE);
				tracks.setWidth(10);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onMarkerClick(Marker clicked) {
		return false;
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		// Clicking empty map closes any open info window.
		aMap.hideInfoWindow();
	}
	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}
	@Subcriber(tag = "selectitem")
	private void selectitem(String stbid) {

			current_stb_id = stbid;
			if (map.containsKey(stbid)) {
				MapStatus mMapStatus = new MapStatus.Builder()
						.target(map.get(stbid).getPosition()).build();
				MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
						.newMapStatus(mMapStatus);
				aMap.setMapStatus(mMapStatusUpdate);
				View inforwindow = layoutInflater.inflate(
						R.layout.inforwindow_layout, null);
				TextView nameText = (TextView) inforwindow
						.findViewById(R.id.textView1);
				nameText.setText(map.get(stbid).getTitle());
				TimeText = (TextView) inforwindow
						.findViewById(R.id.textView2);
				Bundle bundle = map.get(stbid).getExtraInfo();
				TimeText.setText(bundle.getString("rpttime"));
				TextView gpsnum = (TextView) inforwindow.findViewById(R.id.textView3);
				gpsnum.setText(bundle.getString("sitenum"));
				ImageView gsmview = (ImageView) inforwindow.findViewById(R.id.imageView1);
				String gsmstr = bundle.getString("gsmnum");
				int gsmnum = Integer.parseInt(gsmstr)/6;
				if(gsmnum==0){
					gsmview.setImageResource(R.drawable.vip2_tixing_0);
				}else if(gsmnum==1){
					gsmview.setImageResource(R.drawable.vip2_tixing_1);
				}else if(gsmnum==2){
					gsmview.setImageResource(R.drawable.vip2_tixing_2);
				}else if(gsmnum==3){
					gsmview.setImageResource(R.drawable.vip2_tixing_3);
				}else if(gsmnum==4){
					gsmview.setImageResource(R.drawable.vip2_tixing_4);
				}else{
					gsmview.setImageResource(R.drawable.vip2_tixing_5);
				}
				aMap.showInfoWindow(new InfoWindow(inforwindow, map
						.get(stbid).getPosition(), -(int) this.getResources()
						.getDimension(R.dimen.s78)));
				for (int i = 0; i < array.length(); i++) {

					try {
						if (array.getJSONObject(i).getString("stb_id")
								.equals(stbid)) {
							current_array_index = i;
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				menu.toggle(false);
			}
		}
	
	@Subcriber(tag = "initmaps")
	private void initmaps(String arg) {
		map.clear();
		scrollview.removeAllViews();
		aMap.clear();
		on_getDatas();
	}
		
	@Subcriber(tag = "10063")
	private void checkVersion(JSONObject pobj) {
		String url;
		try {
			url = pobj.getString("url");
			int v_code = pobj.getInt("version");
			if(v_code>getVersion()){
				fundNewVersion(url,""+v_code);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the installed versionCode, or 0 if it cannot be read, so any positive server version
	 * would then prompt.
	 */
	public int getVersion() {
		int i = 0;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			i = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	/**
	 * Choosing yes starts UpdataService with the download url; no closes the dialog.
	 */
	private void fundNewVersion(final String apkurl,String version) {

		AlertDialog.Builder normalDia = new AlertDialog.Builder(this);
		normalDia.setIcon(R.drawable.ic_launcher);
		normalDia.setTitle(getString(R.string.prompt));
		normalDia.setMessage(getString(R.string.newversion));
		normalDia.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						intent = new Intent(MainActivity.this, UpdataService.class);
						intent.putExtra("url", apkurl);
						startService(intent);
					}
				});
		normalDia.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		normalDia.create().show();
	}
	
	@Subcriber(tag = "track_stb")
	private void on_trackstb(String input) {
		on_trackStb();
	}
	
	/**
	 * Clears markers, map overlays and cards before reloading, so initSlider starts from empty.
	 */
	private void on_frash_stb() {
		map.clear();
		aMap.clear();
		scrollview.removeAllViews();
		frashbutton.startAnimation(operatingAnim);
		on_getDatas();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (myThread != null) myThread.interrupt();
	}

	@Override
	public void onBackPressed(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
}
