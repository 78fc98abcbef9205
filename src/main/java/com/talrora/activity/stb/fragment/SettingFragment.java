/*
 * Shows and changes the settings of one device. onStart asks the server for the device details. An
 * EventBus handler then fills the speed and voltage texts and the states of five switches, and
 * attaches the check listener to all eight switches. Turning a switch sends a "00033" command with
 * a numeric tag and an on/off flag. Tapping the over-speed panel, the voltage panel or the mileage
 * button opens a number dialog that sends "00033" with tag 0, 8 or 1. Each command shows a
 * progress dialog, which the handler on tag "10033" closes. The field isCheckedShouldChage guards
 * the password dialog for switch2 and turns true again after each details reply.
 */
package com.talrora.activity.stb.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.base.Globle;
import com.talrora.base.PromptUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Holds the device id from its constructor and the user id from arguments. The framework recreates
 * fragments through the no-argument constructor; the device id then comes from the host activity.
 */
@SuppressLint("ValidFragment")
public class SettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * All eight switches get this fragment as their listener in on_deal32. Only switch2 to switch6
	 * take their state from the details reply.
	 */
	private Switch switch1 = null;
	private Switch switch2 = null;
	private Switch switch3 = null;
	private Switch switch4 = null;
	private Switch switch5 = null;
	private Switch switch6 = null;
	private Switch switch7 = null;
	private Switch switch8 = null;
	/**
	 * The device id sent in every request. onCreateView replaces the constructor value with the
	 * host activity's value.
	 */
	private String stb_id = "";
	/**
	 * Read from the "user_id" argument. Only submittag sends it.
	 */
	private String user_id = "";
	

	/**
	 * A rotating image shown after a confirmed switch2 change. It is hidden when its animation
	 * ends.
	 */
	private ImageView freshView;
	
	
	/**
	 * Set in onStart. Every request method uses it, so requests need onStart to have run first.
	 */
	private AsyncConnection mAsyncConnection = null;

	private TextView textspeed = null;
	private TextView ecvText = null;
	private LinearLayout exspeedpanel = null;
	private LinearLayout ecvpanel = null;
	private EditText exSpeedTextEdit = null, mileageTextEdit=null, ecvTextEdit=null;

	/**
	 * The last known values as text. The details reply fills them, and each submit overwrites one
	 * of them with the user's input. The edit dialogs open with these values.
	 */
	private String exspeed = "";
	private String mileage = "";
	private String ecv = "";

	private Button mileButton = null;
	
	
	 /**
	  * Showing the password dialog sets this false. While it stays false, later switch2 flips open
	  * no dialog and send nothing. The next details reply sets it true again.
	  */
	 public  boolean isCheckedShouldChage = true;
	 private Animation frashanimation = null;
	 
	 
	

	/**
	 * The id passed here is not saved in the arguments bundle; onCreateView reads it from the host
	 * again, which also serves a fragment that the framework recreated.
	 */
	public SettingFragment(String stb_id) {
		this.stb_id = stb_id;
	}

	public SettingFragment() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Needed before the details request just below.
		mAsyncConnection = AsyncConnection.getDefaultInstance(getActivity());
		// Registers for the tagged replies; onDestroy unregisters.
		EventBus.getDefault().register(this);
		// stb_id already holds the host's value here, because onCreateView runs before onStart.
		requestStbDetails(stb_id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Needs an arguments bundle. Without one, getArguments() returns null and this line
		// throws.
		user_id = getArguments().getString("user_id");
		// The cast makes MainStbActivity the only host this fragment works in.
		stb_id = ((MainStbActivity) getActivity()).stb_id;

		View view = inflater
				.inflate(R.layout.fragment_stbsetting, container, false);

		// No listeners are attached here. on_deal32 attaches them after it has set the states from
		// the reply.
		switch1 = (Switch) view.findViewById(R.id.switch1);
		switch2 = (Switch) view.findViewById(R.id.switch2);
		switch3 = (Switch) view.findViewById(R.id.switch3);
		switch4 = (Switch) view.findViewById(R.id.switch4);
		switch5 = (Switch) view.findViewById(R.id.switch5);
		switch6 = (Switch) view.findViewById(R.id.switch6);
		switch7 = (Switch) view.findViewById(R.id.switch7);
		switch8 = (Switch) view.findViewById(R.id.switch8);

		ecvText = (TextView) view.findViewById(R.id.vtext);
		textspeed = (TextView) view.findViewById(R.id.speedtext);
		exspeedpanel = (LinearLayout) view.findViewById(R.id.exspeed);
		exspeedpanel.setOnClickListener(this);

		ecvpanel = (LinearLayout) view.findViewById(R.id.ECV);
		ecvpanel.setOnClickListener(this);

		mileButton = (Button) view.findViewById(R.id.button1);
		mileButton.setOnClickListener(this);
		
		freshView = (ImageView) view.findViewById(R.id.imageView19);
		frashanimation = AnimationUtils.loadAnimation(getActivity(),R.anim.frashrotation);
		// A linear interpolator keeps the rotation at an even speed.
		LinearInterpolator lin = new LinearInterpolator();  
		frashanimation.setInterpolator(lin);  
		frashanimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Reads the details right after the rotation and again 5000 ms later. Both replies
				// reset the switch states and re-arm the password guard after the switch2 command.
				requestStbDetails(stb_id);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						requestStbDetails(stb_id);
						
					}
				}, 5000);
				
				freshView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
		});

		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean ischecked) {
		// Only switches get this listener, so the cast holds.
		Switch button = (Switch) buttonView;
		
		// The track drawable follows the new state before any command is sent.
		if (ischecked) {
			button.setTrackResource(R.drawable.switch_press);
		} else {
			button.setTrackResource(R.drawable.switch_normal);
		}

		// Each switch maps to a fixed command tag, switch1 to 2 and up to switch8 to 9. Tags 0, 1
		// and 8 are also used by the text submits, so tag 8 here (switch7) shares the value used
		// by submitVoltage for the voltage.
		if (button.getId() == R.id.switch1) {
			submittag(2, ischecked);
		} else if (button.getId() == R.id.switch2) {

			// Switch2 is only sent after the password check. Cancel and a wrong password both
			// clear the guard and put the switch back by re-requesting the details.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The password is typed into the etname field. It is trimmed and compared with
			// Globle.password.
			View dlgview = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_setting_conform_dlg, null);
			final EditText pwdText = (EditText) dlgview.findViewById(R.id.etname);
			
			builder.setView(dlgview);

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							isCheckedShouldChage = false;
							// The reply sets switch2 back to the device state while its listener
							// is detached, so no command is sent.
							requestStbDetails(stb_id);
							return;
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							
							if(!pwdText.getText().toString().trim().equals(Globle.password)){
								PromptUtil.showToast(getActivity(), "密码错误");
								isCheckedShouldChage = false;
								requestStbDetails(stb_id);
							}else{
								// ischecked is the state the user chose. The rotation that follows
								// re-reads the details when it ends.
								submittag(3, ischecked);
								freshView.setVisibility(View.VISIBLE);
								freshView.startAnimation(frashanimation);
							}
							
						}
					});
			
			// A builder is created on every switch2 change, but a dialog is shown only while the
			// guard is true.
			if(isCheckedShouldChage){
				builder.show();
				isCheckedShouldChage = false;
			}
			
		} else if (button.getId() == R.id.switch3) {
			submittag(4, ischecked);
		} else if (button.getId() == R.id.switch4) {
			submittag(5, ischecked);
		} else if (button.getId() == R.id.switch5) {
			submittag(6, ischecked);
		} else if (button.getId() == R.id.switch6) {
			submittag(7, ischecked);
		}else if (button.getId() == R.id.switch7) {
			submittag(8, ischecked);
		}else if (button.getId() == R.id.switch8) {
			submittag(9, ischecked);
		}

	}

	// 请求设备的详细信息
	void requestStbDetails(String stb_id) {
		// Asks for the device details. on_deal32, subscribed under tag "10032", handles them.
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00032");
			obj.put("stb_id", stb_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
	}

	@Subcriber(tag = "10032")
	@SuppressLint("NewApi")
	private void on_deal32(JSONObject obj) {
		
		try {
			// The raw strings are shown with a unit appended, so "60" becomes "60km/h".
			textspeed.setText(obj.getString("overspeed") + "km/h");

			ecvText.setText(obj.getString("battary_levels") + "V");

			// Kept so the edit dialogs open with the device's values.
			ecv = obj.getString("battary_levels");
			exspeed = obj.getString("overspeed");
			mileage = obj.getString("MILEAGE");
			

			// Any value other than "0" counts as on. A missing key throws and skips every later
			// step, including attaching the listeners. They are off while the reply's states are
			// set, so showing them sends no command.
			switch2.setOnCheckedChangeListener(null);
			switch3.setOnCheckedChangeListener(null);
			switch4.setOnCheckedChangeListener(null);
			switch5.setOnCheckedChangeListener(null);
			switch6.setOnCheckedChangeListener(null);
			if(obj.getString("CUTOIL").equals("0")) {
				switch2.setTrackResource(R.drawable.switch_normal);
				switch2.setChecked(false);
			}else {
				switch2.setChecked(true);
				switch2.setTrackResource(R.drawable.switch_press);
			}
			
			if(obj.getString("shakealarm").equals("0")) {
				switch3.setTrackResource(R.drawable.switch_normal);
				switch3.setChecked(false);
			}else {
				switch3.setChecked(true);
				switch3.setTrackResource(R.drawable.switch_press);
			}
			
			if(obj.getString("overspeedalarm").equals("0")) {
				switch4.setTrackResource(R.drawable.switch_normal);
				switch4.setChecked(false);
			}else {
				switch4.setChecked(true);
				switch4.setTrackResource(R.drawable.switch_press);
			}
			
			if(obj.getString("cutoffalarm").equals("0")) {
				switch5.setTrackResource(R.drawable.switch_normal);
				switch5.setChecked(false);
			}else {
				switch5.setChecked(true);
				switch5.setTrackResource(R.drawable.switch_press);
			}
			
			if(obj.getString("ecalarm").equals("0")) {
				switch6.setTrackResource(R.drawable.switch_normal);
				switch6.setChecked(false);
			}else {
				switch6.setChecked(true);
				switch6.setTrackResource(R.drawable.switch_press);
			}
			
			switch1.setOnCheckedChangeListener(this);
			switch2.setOnCheckedChangeListener(this);
			switch3.setOnCheckedChangeListener(this);
			switch4.setOnCheckedChangeListener(this);
			switch5.setOnCheckedChangeListener(this);
			switch6.setOnCheckedChangeListener(this);
			switch7.setOnCheckedChangeListener(this);
			switch8.setOnCheckedChangeListener(this);
			
			// Re-arms the password dialog for the next switch2 change.
			isCheckedShouldChage = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Subcriber(tag = "10033")
	private void on_deal33(JSONObject obj) {
		// Closes the progress dialog shown by any submit, whatever tag the reply carries.
		PromptUtil.dissmisProgressDialog();
		try {

			// Tag 0 shows the over-speed value that submitOverspeed stored, and tag 8 shows the
			// voltage that submitVoltage stored. Entering 80 for over-speed shows "80km/h". Any
			// other tag only closes the dialog.
			if (obj.getInt("tag") == 0) {

				textspeed.setText(exspeed + "km/h");
			}
			if (obj.getInt("tag") == 8) {
				ecvText.setText(ecv + "V");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.exspeed) {
			// Each dialog gets a new number-only EditText kept in a field. The matching submit
			// method reads that field when the positive button is pressed.
			exSpeedTextEdit = new EditText(getActivity());
			exSpeedTextEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			exSpeedTextEdit.setText(exspeed);
			new AlertDialog.Builder(getActivity()).setTitle("请输入最高限速")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(exSpeedTextEdit)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									submitOverspeed();
								}
							}).setNegativeButton("取消", null).show();

		}

		// This check is separate from the over-speed check above it. Only the mileage button
		// shares an else chain with it.
		if (v.getId() == R.id.ECV) {
			ecvTextEdit = new EditText(getActivity());
			ecvTextEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			ecvTextEdit.setText(ecv);
			new AlertDialog.Builder(getActivity()).setTitle("请输入电源额定电压")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(ecvTextEdit)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									submitVoltage();
								}
							}).setNegativeButton("取消", null).show();

		} else if (v.getId() == R.id.button1) {
			mileageTextEdit = new EditText(getActivity());
			mileageTextEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			mileageTextEdit.setText(mileage);
			new AlertDialog.Builder(getActivity()).setTitle("请输入里程数据(km)")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(mileageTextEdit)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitMileage();
						}
					}).setNegativeButton("取消", null).show();
		}

	}

	// 设置电源额定电压
	void submitVoltage() {
		// The text is stored before sending, so on_deal33 can show it. An empty field is sent as
		// an empty string.
		ecv = ecvTextEdit.getText().toString();
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00033");
			obj.put("stb_id", stb_id);
			// Tag 8 is also the value switch7 sends, so a tag-8 reply from either one redraws the
			// voltage text.
			obj.put("tag", 8);
			obj.put("battary_levels", ecv);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
		PromptUtil.showProgressDialog(getActivity(), getString(R.string.prompt),
				getString(R.string.wait) + "...");

	}

	// 设置最高限速
	void submitOverspeed() {
		// Stored for on_deal33, which shows it when a reply with tag 0 arrives.
		exspeed = exSpeedTextEdit.getText().toString();
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00033");
			obj.put("stb_id", stb_id);
			obj.put("tag", 0);
			obj.put("overspeed", exspeed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
		PromptUtil.showProgressDialog(getActivity(), getString(R.string.prompt),
				getString(R.string.wait) + "...");
	}

	// 里程设置
	void submitMileage() {
		// Stored only so the next mileage dialog starts from it. No reply handler redraws mileage.
		mileage = mileageTextEdit.getText().toString();
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00033");
			obj.put("stb_id", stb_id);
			obj.put("tag", 1);
			obj.put("mileage", mileage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));

		PromptUtil.showProgressDialog(getActivity(), getString(R.string.prompt),
				getString(R.string.wait) + "...");

	}

	/**
	 * Sends ison as "1" or "0". Unlike the text submits, it also sends user_id. isOn is a Boolean
	 * that is unboxed at the check below; every caller passes a primitive boolean.
	 */
	void submittag(int tag, Boolean isOn) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00033");
			obj.put("stb_id", stb_id);
			obj.put("user_id", user_id);
			obj.put("tag", tag);
			if (isOn) {
				obj.put("ison", "1");
			} else {
				obj.put("ison", "0");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));

		PromptUtil.showProgressDialog(getActivity(), getString(R.string.prompt),
				getString(R.string.wait) + "...");

	}
}
