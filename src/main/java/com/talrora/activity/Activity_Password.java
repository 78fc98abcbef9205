/*
 * Changes the user's password over the socket connection. changePwd checks the three fields, sends
 * command "00064" with MD5 hashes of the old and new passwords, and shows a progress dialog. The
 * reply arrives on the EventBus tag "10064"; on success the new plain password is kept in
 * Globle.password and the screen closes.
 */
package com.talrora.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.BaseActivity;
import com.talrora.base.Globle;
import com.talrora.base.Md5Parse;
import com.talrora.base.PromptUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subcriber;

/**
 * 修改密码
 */
public class Activity_Password extends BaseActivity {
	private EditText old_pwd = null;	//原密码
	private EditText newpwd = null;		//新密码
	private EditText renewpwd = null;	//重复新密码
	private AsyncConnection mAsyncConnection = null;
	/**
	 * Set from the intent in getData; the "" prefix turns a missing extra into the text "null".
	 */
	private String user_id = "";
	/**
	 * Holds the new password between sending and the reply, where it is copied on success.
	 */
	private String password = "";

	@Override
	protected int layoutId() {
		return R.layout.activity_stb_pwdedit;
	}

	@Override
	protected void setViews() {
		mAsyncConnection = AsyncConnection.getDefaultInstance(this);
		setTitle("修改密码", false, 0, 0);
		old_pwd = (EditText) findViewById(R.id.old_pwd);
		newpwd = (EditText) findViewById(R.id.newpwd);
		renewpwd = (EditText) findViewById(R.id.renewpwd);
		Button submitbutton = (Button) findViewById(R.id.submitbutton);
		submitbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePwd();
			}
		});
	}

	@Override
	protected void getData() {
		user_id = "" + getIntent().getStringExtra("user_id");
	}

	private void changePwd() {
		// Trimmed first, so a field of only spaces counts as empty.
		String oldpwd = "" + old_pwd.getText().toString().trim();
		String pwd1 = "" + newpwd.getText().toString().trim();
		String pwd2 = "" + renewpwd.getText().toString().trim();
		if (oldpwd.equals("")) {
			PromptUtil.showToast(this, R.string.passwordnotnull);
			old_pwd.requestFocus();
		} else if (pwd1.equals("")) {
			PromptUtil.showToast(this, R.string.passwordnotnull);
			newpwd.requestFocus();
		} else if (!pwd1.equals(pwd2)) {
			PromptUtil.showToast(this, R.string.passwordnotequal);
			renewpwd.requestFocus();
		} else {
			password = pwd1;
			JSONObject obj = new JSONObject();
			try {
				obj.put("CmdId", "00064");
				obj.put("user_id", user_id);
				obj.put("oldpassword", Md5Parse.Md5(oldpwd));
				obj.put("newpassword", Md5Parse.Md5(pwd1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
			// The dialog stays until on_deal10064 dismisses it.
			PromptUtil.showProgressDialog(this, R.string.prompt, R.string.wait);
		}
	}

	/**
	 * 修改密码反馈
	 * {"CmdId":"10064","res":"1"} 成功，"0" 原密码错误
	 */
	@Subcriber(tag = "10064")
	private void on_deal10064(JSONObject obj) {
		PromptUtil.dissmisProgressDialog();
		// Any res other than "1", including a missing field that optString turns into "", is
		// reported as a wrong old password.
		if (obj.optString("res").equals("1")) {
			//断油确认用的密码随之更新
			Globle.password = password;
			PromptUtil.showToast(this, R.string.optok);
			finish();
		} else {
			PromptUtil.showToast(this, "原密码错误");
			old_pwd.requestFocus();
		}
	}
}
