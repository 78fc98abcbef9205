/*
 * Shows one tracked unit's details in a fragment, filled in from a JSON object passed to setData.
 * setData stores the unit's id, name and car number, loads its picture, and posts the name under
 * the "settitle" tag. It also derives a moving or stationary label from the speed and an online or
 * offline badge from the age of the last GPS report. Clicks on the three buttons open other
 * screens that receive the stored id and name. Edits arriving on the "editstbevent" tag replace
 * the stored name and car number.
 */
package com.talrora.activity.stb.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bradalia.R;
import com.talrora.activity.AlarmActivityStb;
import com.talrora.activity.efence.EcFenceActivity;
import com.talrora.activity.stb.EditStbActivity;
import com.talrora.base.Globle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class StbHomeFragment extends Fragment implements View.OnClickListener {
	TextView stb_name_textview;// 车名
	TextView imei_textview;// IMEI
	TextView car_state_textview;// 车辆状态

	ImageView button_editstb = null;// 编辑按钮
	ImageView stat_imageview = null;

	TextView car_address_textview;
	TextView loc_time;
	Button stb_alarm_button;

	/**
	 * These start empty. onClick sends whatever setData or on_updatestbinfo stored last, so a
	 * click before any data arrives passes empty strings.
	 */
	String stb_id = "";
	String stb_name = "";
	String stb_carNum = "";

	ImageView img_show;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registration happens on every view creation and onDestroyView undoes it. on_updatestbinfo
		// receives "editstbevent" posts only while this fragment is registered.
		EventBus.getDefault().register(this);
		View view = inflater.inflate(R.layout.fragment_stbhome, container,
				false);
		// Wires the fence button, which the switch in onClick handles.
		setViews(view);
		stb_name_textview = (TextView) view.findViewById(R.id.stb_name);
		imei_textview = (TextView) view.findViewById(R.id.stb_imei);
		car_state_textview = (TextView) view.findViewById(R.id.car_state);
		stat_imageview = (ImageView) view.findViewById(R.id.stat_img);
		car_address_textview = (TextView) view.findViewById(R.id.new_address);
		loc_time = (TextView) view.findViewById(R.id.rpt_time);
		stb_alarm_button = (Button) view.findViewById(R.id.button_stb_alarm);
		stb_alarm_button.setOnClickListener(this);

		button_editstb = (ImageView) view.findViewById(R.id.menu_edit_stb);
		button_editstb.setOnClickListener(this);

		img_show = (ImageView) view.findViewById(R.id.img_show);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	private void setViews(View view) {
		Button btn_set_fence = (Button) view.findViewById(R.id.btn_set_fence);
		btn_set_fence.setOnClickListener(this);
	}

	@SuppressLint("SimpleDateFormat")
	public void setData(JSONObject obj) {
		try {
			// A missing key throws JSONException and skips every later step, but fields already
			// assigned keep their new values.
			stb_id = obj.getString("stb_id");
			stb_carNum = obj.getString("stb_carNum");

			ImageLoader.getInstance().displayImage(
					Globle.baseImgUrl + stb_id + ".jpg", img_show);

			stb_name_textview.setText(obj.getString("stb_name") + "");

			stb_name = obj.getString("stb_name");

			imei_textview.setText("IMEI编码:" + obj.getString("stb_imei"));
			EventBus.getDefault().post(obj.getString("stb_name") + "",
					"settitle");

			// Replacing 'T' with a space turns an ISO-style timestamp into the "yyyy-MM-dd
			// HH:mm:ss" pattern. An empty value falls back to the start of the epoch, which makes
			// the age huge and so shows the offline badge.
			String rpttime = obj.getString("gpstime").replace('T', ' ');
			if (rpttime.equals("")) {
				rpttime = "1970-01-01 00:00:00";
			}

			SimpleDateFormat simple = new SimpleDateFormat();
			simple.applyPattern("yyyy-MM-dd HH:mm:ss");
			Date date = simple.parse(rpttime);
			Date nowDate = new Date();
			// The age is in whole seconds. For example, a report 900 seconds old exceeds 600 and
			// shows offline, while one 300 seconds old shows online.
			long gpstimeplus = (nowDate.getTime() - date.getTime()) / 1000;

			// The comparison is strict, so a speed of exactly 5 counts as stationary.
			if (Float.parseFloat(obj.getString("speed")) > 5) {
				car_state_textview.setText("行驶");
			} else {
				car_state_textview.setText("静止");
			}

			// offline when the last GPS report is older than 10 minutes
			if (gpstimeplus > 60 * 10) {
				stat_imageview.setBackgroundResource(R.drawable.bj_stb_offline_01);
			} else {
				stat_imageview.setBackgroundResource(R.drawable.bj_stb_online_01);
			}

			car_address_textview.setText(obj.getString("address"));
			// Shows the timestamp after the 'T' replacement, or the epoch fallback.
			loc_time.setText(rpttime);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Every target receives the id and name; only the edit screen also gets the car number.
		switch (v.getId()) {
		case R.id.menu_edit_stb:
			Intent intent = new Intent(getActivity(), EditStbActivity.class);
			intent.putExtra("stb_id", stb_id);
			intent.putExtra("stb_name", stb_name);
			intent.putExtra("stb_carNum", stb_carNum);
			getActivity().startActivity(intent);
			break;
		case R.id.btn_set_fence:
			Intent efintent = new Intent(getActivity(), EcFenceActivity.class);
			efintent.putExtra("stb_id", stb_id);
			efintent.putExtra("stb_name", stb_name);
			getActivity().startActivity(efintent);
			break;
		case R.id.button_stb_alarm:
			Intent enintent = new Intent(getActivity(), AlarmActivityStb.class);
			enintent.putExtra("stb_id", stb_id);
			enintent.putExtra("stb_name", stb_name);
			getActivity().startActivity(enintent);
			break;
		default:
			break;

		}
	}

	@Subcriber(tag = "editstbevent")
	private void on_updatestbinfo(JSONObject obj) {
		try {
			stb_name = obj.getString("stb_name");
			stb_carNum = obj.getString("stb_carNum");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		stb_name_textview.setText(stb_name);

		ImageLoader.getInstance().displayImage(
				Globle.baseImgUrl + stb_id + ".jpg", img_show);
	}

}
