/*
 * Registers a new device for the logged-in user under one of their groups. On start it requests
 * the user's groups (CmdId 00034), and the handler for tag 10034 fills the spinner and keeps the
 * raw JSON array. The right title button sends the chosen group's area_id with the name, car
 * number and IMEI (CmdId 00035), and the tag 10035 handler closes the screen on success or shows a
 * toast. The QR image opens the scanner, and a broadcast receiver copies the scanned text into the
 * IMEI field.
 */
package com.talrora.activity.stb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.guodong.loadingprogress.LoadingDialog;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.BaseActivity;
import com.talrora.base.PromptUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * 添加设备
 * */

public class AddStbActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,View.OnClickListener{

	private EditText stb_nameText = null;
	private Spinner stb_groupSpiner = null;
	private ArrayAdapter<String> adapter;
	private EditText stb_carNumText = null;
	private EditText stb_imeiText = null;
	private String PREFS_NAME = "com.guodong.gps";
	private SharedPreferences sp = null;
	private String user_id = "";
	private TextView selectTextView = null;
	private LoadingDialog dialog;
	private List<String> list = new ArrayList<String>();
	/**
	 * Holds the group JSON from the last group reply; entry i matches entry i of list, so a
	 * spinner position also indexes this array.
	 */
	private JSONArray array = new JSONArray();
	private AsyncConnection mAsyncConnection = null;
	/**
	 * Spinner position of the chosen group; it stays 0 until a selection event arrives.
	 */
	private int current_group_index = 0;
	private ImageView QRCodeView = null;
	/**
	 * Besides returning the layout, this gets the shared connection and reads the stored user_id,
	 * which is "" when none was saved; both are used by the requests below.
	 */
	@Override
	protected int layoutId() {
		mAsyncConnection = AsyncConnection.getDefaultInstance(this);
		sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		user_id = sp.getString("user_id", "");
		return R.layout.activity_add_stb;
	}

	@Override
	protected void setViews() {
		setTitle(R.string.zengjiashebei,false, 0, R.string.queren);
		stb_nameText = (EditText) findViewById(R.id.id_stb_name);
		stb_groupSpiner = (Spinner) findViewById(R.id.id_stb_spinner);
		stb_carNumText = (EditText) findViewById(R.id.stb_num);
		stb_imeiText = (EditText) findViewById(R.id.stb_imei);
		stb_groupSpiner.setOnItemSelectedListener(this);
		selectTextView = (TextView) findViewById(R.id.textView);
		// The group request goes out before the dialog and receiver are set up; the spinner stays
		// empty until the tag 10034 handler gives it an adapter.
		getGroupItem();
		
		dialog = new LoadingDialog(this, R.layout.view_tips_loading2);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		QRCodeView = (ImageView) findViewById(R.id.qrimg);
		QRCodeView.setOnClickListener(this);
		/**
		 * 注册广播接收器
		 * */
		receiver = new MyRecver();
		// Broadcasts with this action carry the scanned text in the "qrcode" extra; the receiver
		// registered here is unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.guodong.getQrCode");
		registerReceiver(receiver, intentFilter);
	}
	/** 
     * 获取分组
     * */
	private void getGroupItem()
	{
		// Sends only user_id and the command id; the groups come back through the tag 10034
		// handler, not as a return value.
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("user_id", user_id);
			jsobj.put("CmdId", "00034");
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs when a tag 10034 event is posted. Each area_name in "list" is added to list in order,
	 * so list index i and array index i describe the same group. A JSON error stops the loop, but
	 * the spinner is still bound to the names read so far.
	 */
	@Subcriber(tag="10034")
	private void on_getitem(JSONObject obj)
	{
		try {
			array = obj.getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getJSONObject(i).getString("area_name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);

		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		stb_groupSpiner.setAdapter(adapter);
	}
	/**
	 * The position indexes list, the adapter's backing list, and is saved so the submit step can
	 * look up the same entry in array.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		current_group_index = position;
		selectTextView.setText(list.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	@Override
	public void titleRightonClick() {
		// Until the group reply arrives array is empty; a JSON error leaves area_id as "".
		String area_id = "";
		try {
			area_id = array.getJSONObject(current_group_index).getString("area_id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String stb_name = stb_nameText.getText().toString();
		String stb_carNum = stb_carNumText.getText().toString();
		String stb_imei = stb_imeiText.getText().toString();
		
		// All three text fields are sent as typed, empty or not; nothing is checked before
		// sending.
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("area_id", area_id);
			jsobj.put("stb_name", stb_name);
			jsobj.put("stb_carNum", stb_carNum);
			jsobj.put("stb_imei", stb_imei);
			jsobj.put("CmdId", "00035");
			jsobj.put("user_id", user_id);
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
			// The loading dialog stays up until the tag 10035 handler dismisses it.
			dialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	@Subcriber(tag="10035")
	public void on_deal10035(JSONObject obj)
	{
		dialog.dismiss();
		// Appending to "" keeps res non-null: if "res" is missing, res stays "" and falls through
		// to the last toast.
		String res = "";
		try {
			res = res + obj.getString("res");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// "1" posts "initmaps" and "fashstb" (the all-devices screen reloads on the latter) and
		// closes this screen; "0" shows the IMEI-in-use toast; any other value, including "",
		// shows the invalid-IMEI toast.
		if (res.equals("1")) {
			EventBus.getDefault().post("", "initmaps");
			EventBus.getDefault().post("", "fashstb");
			finish();
		}
		else if(res.equals("0")){
			PromptUtil.showToast(this, "设备IMEI已使用");
		}
		else{
			PromptUtil.showToast(this, "设备IMEI无效");
		}
	}
	
	/**
	 * Only the QR image registers this listener, so any click here opens the scanner; the IMEI
	 * field is filled later by MyRecver.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
	}
	/**
	 * 广播接收 获取二维码数据
	 * */
	MyRecver receiver;
	/**
	 * Copies the "qrcode" extra into the IMEI field, replacing whatever was typed.
	 */
	class MyRecver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			stb_imeiText.setText(intent.getStringExtra("qrcode"));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
