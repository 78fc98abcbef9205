/*
 * Edits a device's name and plate number. getData fills the fields from the intent, and saveStb
 * sends command "00065" with the trimmed values and shows a progress dialog. On a "10065" reply
 * with res "1", the whole reply object is forwarded on the "editstbevent" tag and the screen
 * closes; any other reply shows an error.
 */
package com.talrora.activity.stb;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.BaseActivity;
import com.talrora.base.PromptUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * 编辑设备名称和车牌号
 */
public class EditStbActivity extends BaseActivity {
	private EditText stb_nameText = null;	//设备名称
	private EditText stb_carNumText = null;	//车牌号
	private AsyncConnection mAsyncConnection = null;
	private String stb_id = "";

	@Override
	protected int layoutId() {
		return R.layout.activity_edit_stb;
	}

	@Override
	protected void setViews() {
		mAsyncConnection = AsyncConnection.getDefaultInstance(this);
		setTitle("编辑设备", false, 0, 0);
		stb_nameText = (EditText) findViewById(R.id.id_stb_name);
		stb_carNumText = (EditText) findViewById(R.id.stb_num);
		Button submitbutton = (Button) findViewById(R.id.submitbutton);
		submitbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveStb();
			}
		});
	}

	@Override
	protected void getData() {
		stb_id = getIntent().getStringExtra("stb_id");
		stb_nameText.setText(getIntent().getStringExtra("stb_name"));
		stb_carNumText.setText(getIntent().getStringExtra("stb_carNum"));
	}

	/**
	 * 保存修改
	 */
	private void saveStb() {
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("CmdId", "00065");
			jsobj.put("stb_id", stb_id);
			// Trimmed values are sent as they are; empty ones are not rejected here.
			jsobj.put("stb_name", stb_nameText.getText().toString().trim());
			jsobj.put("stb_carNum", stb_carNumText.getText().toString().trim());
			// Sending sits inside the try, so a JSON error sends nothing and shows no dialog.
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
			PromptUtil.showProgressDialog(this, R.string.prompt, R.string.wait);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 修改反馈
	 * {"CmdId":"10065","res":"1","stb_id":"..","stb_name":"..","stb_carNum":".."}
	 */
	@Subcriber(tag = "10065")
	private void on_deal10065(JSONObject obj) {
		// Dismissed first, so the dialog closes on both outcomes.
		PromptUtil.dissmisProgressDialog();
		// optString yields "" for a missing res, which lands in the error branch.
		if (obj.optString("res").equals("1")) {
			//设备首页更新名称
			EventBus.getDefault().post(obj, "editstbevent");
			finish();
		} else {
			PromptUtil.showToast(this, R.string.error);
		}
	}
}
