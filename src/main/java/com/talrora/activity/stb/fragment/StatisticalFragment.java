/*
 * Queries statistics for one device over a time range. On view creation the start text gets the
 * time eight hours ago and the end text gets the current time. The user can change either text
 * through a date and time dialog. The select button sends a "00047" request with both texts as
 * shown. The handler on tag "10047" closes the progress dialog and writes the mileage, the stop
 * count and the per-type alarm counts into text views. currentButtonIndex is set when the dialog
 * opens and tells the dialog's set button which text to replace.
 */
package com.talrora.activity.stb.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.PromptUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class StatisticalFragment extends Fragment implements View.OnClickListener {

	private AsyncConnection mAsyncConnection = null;
	private TextView startView = null;
	private TextView endView = null;
	private AlertDialog.Builder builder = null;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private View datetimedlg;
	private Button setstartbt = null;
	private AlertDialog datetimeselectdlg;
	private Button queryButton = null;
	/**
	 * 0 selects the start text and 1 the end text, as set by showDateTimeDlg.
	 */
	private int currentButtonIndex = 0;
	
	private Button selectButton = null;
	private String stb_id = "";
	
	private TextView mileageView = null;
	private TextView stoptimesView = null;
	private TextView overspeedView = null;
	private TextView overspeedalarmview = null;
	private TextView shakealarmview = null;
	private TextView cutoffalarmview = null;
	private TextView ecfenctview = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Registers on every view creation; onDestroyView unregisters.
		EventBus.getDefault().register(this);
		mAsyncConnection = AsyncConnection.getDefaultInstance(getActivity().getApplicationContext());
		View view = inflater.inflate(R.layout.fragment_stbstatistical, container, false);
		
		// The device id comes from the "stb_id" argument. A fragment created without arguments
		// throws here.
		stb_id = getArguments().getString("stb_id");
		
		startView = (TextView) view.findViewById(R.id.starttimeview);
		endView = (TextView) view.findViewById(R.id.endtimeview);
		mileageView = (TextView) view.findViewById(R.id.mileage);
		stoptimesView = (TextView) view.findViewById(R.id.stoptimes);
		overspeedView = (TextView) view.findViewById(R.id.overspeed);
		shakealarmview = (TextView) view.findViewById(R.id.shake);
		overspeedalarmview = (TextView) view.findViewById(R.id.overspeedalarm);
		cutoffalarmview = (TextView) view.findViewById(R.id.cutoff);
		ecfenctview = (TextView) view.findViewById(R.id.ecfence);
		
		selectButton = (Button) view.findViewById(R.id.selectbutton);
		selectButton.setOnClickListener(this);
		
		
		startView.setOnClickListener(this);
		endView.setOnClickListener(this);
		
		Calendar c = Calendar.getInstance();
		// Subtracting hours rolls the date back when needed. At 03:15 the start becomes 19:15 on
		// the previous day.
		c.add(Calendar.HOUR_OF_DAY, -8);
		// Calendar months are zero-based, hence the +1. Fields are not zero-padded, so 5 March at
		// 09:05 gives "3-5 9:5" after the year. showDateTimeDlg parses this text back.
		String date = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH)+1) + "-" + c.get(Calendar.DAY_OF_MONTH);
		date += " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
		startView.setText(date);
		
		c = Calendar.getInstance();
		date = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH)+1) + "-" + c.get(Calendar.DAY_OF_MONTH);
		date += " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
		endView.setText(date);
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.starttimeview) {
			showDateTimeDlg(0);
		} else if (view.getId() == R.id.endtimeview) {
			showDateTimeDlg(1);
		} else if (view.getId() == R.id.setstart) {
			// Builds the same unpadded form as onCreateView. DatePicker months are zero-based.
			String date = datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth();
			date += " " + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
			if (currentButtonIndex == 0) {
				startView.setText(date);
			} else {
				endView.setText(date);
			}
			// Replacing the text is all that happens here. Nothing is sent until the select button
			// is pressed.
			datetimeselectdlg.dismiss();
		}else if(view.getId() == R.id.selectbutton){
			
			JSONObject obj = new JSONObject();
			try {
				obj.put("CmdId", "00047");
				obj.put("stb_id", stb_id);
				// Both times are sent exactly as displayed, in the unpadded form.
				obj.put("starttime", startView.getText());
				obj.put("endtime", endView.getText());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
			
			// on_deal047 dismisses this progress dialog.
			PromptUtil.showProgressDialog(getActivity(),"提示","正在请求数据，请稍后");
			
		}
	}

	void showDateTimeDlg(int index) {
		// Each call inflates a new dialog view and new pickers. The fields then point at the
		// latest ones, which the set button reads.
		currentButtonIndex = index;
		Calendar calendar = Calendar.getInstance();
		Date getdate = null;
		datetimedlg = LayoutInflater.from(getActivity()).inflate(R.layout.datetimedlg, null);
		datePicker = (DatePicker) datetimedlg.findViewById(R.id.datePicker1);
		timePicker = (TimePicker) datetimedlg.findViewById(R.id.timePicker1);
		timePicker.setIs24HourView(true);
		// The shown text is parsed so the pickers open on the displayed time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (currentButtonIndex == 0) {
			try {
				getdate = sdf.parse(startView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			try {
				getdate = sdf.parse(endView.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		calendar.setTime(getdate);
		// No change listener is given. The picker values are read only when the set button is
		// clicked.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		setstartbt = (Button) datetimedlg.findViewById(R.id.setstart);
		setstartbt.setOnClickListener(this);
		
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.settimes));
		builder.setView(datetimedlg);
		datetimeselectdlg = builder.create();
		datetimeselectdlg.show();

	}

	
	@Subcriber(tag = "10047")
	private synchronized void on_deal047(JSONObject obj) {
		
		PromptUtil.dissmisProgressDialog();
		
		try {
			
			// A missing key throws, and every view after it keeps its old text.
			String mileage = obj.getString("mileage");
			mileageView.setText(mileage);
			
			String stoptimes = obj.getString("stoptimes");
			stoptimesView.setText(stoptimes);
			
			JSONArray array = obj.getJSONArray("list");
			// Each list entry carries alarm_type and alarm_times. Type "4" fills both over-speed
			// views, "7" the shake view, "0" the cut-off view and "8" the fence view. Other types
			// are ignored, and a type absent from the list leaves its view unchanged.
			for(int i =0; i < array.length(); i++) {
				JSONObject tobj = array.getJSONObject(i);
				
				if(tobj.getString("alarm_type").equals("4")) {
					overspeedView.setText(tobj.getString("alarm_times"));
					overspeedalarmview.setText(tobj.getString("alarm_times"));
				}else if(tobj.getString("alarm_type").equals("7")) {
					shakealarmview.setText(tobj.getString("alarm_times"));
				}else if(tobj.getString("alarm_type").equals("0")) {
					cutoffalarmview.setText(tobj.getString("alarm_times"));
				}else if(tobj.getString("alarm_type").equals("8")) {
					ecfenctview.setText(tobj.getString("alarm_times"));
				}
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
}
