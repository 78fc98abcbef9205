/*
 * Creates a sub-account under the account id passed in as user_id. The confirm button checks the
 * username and the two passwords, then sends request 00040 with the MD5 of the password.
 * on_deal10040 closes the wait dialog. On res "1" it posts frashacc so AccountMentActivity reloads
 * its list, then closes; any other res shows an error toast.
 */
package com.talrora.activity.account;

import android.widget.EditText;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.BaseActivity;
import com.talrora.base.Md5Parse;
import com.talrora.base.PromptUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class AddAccountActivity extends BaseActivity {
    private EditText EditUserName = null;
    private EditText EditPwd1 = null;
    private EditText EditPwd2 = null;
    private EditText EditNickName = null;
    private EditText EditMobile = null;
    private AsyncConnection mAsyncConnection = null;
    private String user_id = "";

    @Override
    protected int layoutId() {
        return R.layout.activity_add_account;
    }

    @Override
    protected void setViews() {
        mAsyncConnection = AsyncConnection.getDefaultInstance(this);
        setTitle(R.string.zengjiazhanghao, false, 0, R.string.queren);
        EditUserName = (EditText) findViewById(R.id.editusername);
        EditPwd1 = (EditText) findViewById(R.id.editpwd1);
        EditPwd2 = (EditText) findViewById(R.id.editpwd2);
        EditNickName = (EditText) findViewById(R.id.editnick);
        EditMobile = (EditText) findViewById(R.id.editmobile);
        // If the extra is missing, string concatenation turns null into the text "null", and that
        // text is what gets sent as user_id.
        user_id = "" + getIntent().getStringExtra("user_id");
    }

    @Override
    protected void titleRightonClick() {
        String username = "" + EditUserName.getText().toString().trim();
        String pwd1 = "" + EditPwd1.getText().toString().trim();
        String pwd2 = "" + EditPwd2.getText().toString().trim();
        String nickname = "" + EditNickName.getText().toString().trim();
        String mobile = "" + EditMobile.getText().toString().trim();
        // The first failed check shows a toast and moves focus to that field; nickname and mobile
        // may be empty and are sent as they are.
        if (username.equals("")) {
            PromptUtil.showToast(AddAccountActivity.this, R.string.usernamenotnull);
            EditUserName.requestFocus();
        } else if (pwd1.equals("")) {
            PromptUtil.showToast(AddAccountActivity.this, R.string.passwordnotnull);
            EditPwd1.requestFocus();
        } else if (!pwd1.equals(pwd2)) {
            PromptUtil.showToast(AddAccountActivity.this, R.string.passwordnotequal);
            EditPwd2.requestFocus();
        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put("CmdId", "00040");
                obj.put("username", username);
                // Only the Md5Parse.Md5 hash of the password is put into the packet.
                obj.put("password", Md5Parse.Md5(pwd1));
                obj.put("nickname", nickname);
                obj.put("mobile", mobile);
                obj.put("user_id", user_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The packet is sent after the try block, so it goes out even if a put above threw.
            mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
            PromptUtil.showProgressDialog(AddAccountActivity.this, R.string.prompt, R.string.wait);
        }
    }

    @Subcriber(tag = "10040")
    void on_deal10040(JSONObject obj) {
        // This closes the dialog opened in titleRightonClick, before the result is checked.
        PromptUtil.dissmisProgressDialog();
        // optString returns an empty string when res is absent, so a reply without res takes the
        // error branch.
        if (obj.optString("res").equals("1")) {
            EventBus.getDefault().post("", "frashacc");
            finish();
        } else {
            PromptUtil.showToast(this, R.string.error);
        }
    }
}
