/*
 * Collects the fields for a new account tied to a device IMEI, checks them on the device, and
 * sends them as request 00055 over the shared AsyncConnection. When the username or IMEI field
 * loses focus, onFocusChange sends a 00054 check, and on_deal10054 reacts to the tag and res in
 * the answer. The IMEI field can also be filled by a broadcast carrying a qrcode extra; MyRecver
 * is registered in setViews and unregistered in onDestroy. The check-code button asks an HTTP SMS
 * endpoint to send a code to the entered mobile number. When on_deal10055 sees status 0, it posts
 * frashacc so account lists reload, then closes the screen.
 */
package com.talrora.activity.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.BaseActivity;
import com.talrora.base.Globle;
import com.talrora.base.Md5Parse;
import com.talrora.base.PromptUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class ActivityRigister extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener {
    private EditText EditUserName = null;
    private EditText EditPwd1 = null;
    private EditText EditPwd2 = null;
    private EditText EditNickName = null;
    private EditText EditMobile = null;
    private EditText editCheckCode = null;
    private EditText editStbImei = null;
    private AsyncConnection mAsyncConnection = null;
    /**
     * Holds the check-code text read at submit time; it is sent under the "email" key.
     */
    private String checkCode = "";
    /**
     * Set by on_deal10054 from the server's answers to the username check.
     */
    private boolean usernameillegal = false;
    /**
     * Set by on_deal10054 from the server's answers to the IMEI check.
     */
    private boolean imeiillegal = false;
    private ImageView qrView = null;
    private Button checkCodeButton = null;
    /**
     * One client is reused for every SMS request made by onClick.
     */
    private AsyncHttpClient client = new AsyncHttpClient();
    private TextView buttonRight;
    /**
     * Registered in setViews and unregistered in onDestroy; these two calls must stay paired.
     */
    private MyRecver receiver;

    @Override
    protected int layoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void setViews() {
        mAsyncConnection = AsyncConnection.getDefaultInstance(this);
        setTitle(R.string.zengjiazhanghao, false, 0, R.string.queren);
        checkCodeButton = (Button) findViewById(R.id.cypt);
        checkCodeButton.setOnClickListener(this);
        EditUserName = (EditText) findViewById(R.id.editusername);
        // The username and IMEI fields share onFocusChange, which tells them apart by view id.
        EditUserName.setOnFocusChangeListener(this);
        EditPwd1 = (EditText) findViewById(R.id.editpwd1);
        EditPwd2 = (EditText) findViewById(R.id.editpwd2);
        EditNickName = (EditText) findViewById(R.id.editnick);
        EditMobile = (EditText) findViewById(R.id.editmobile);
        editCheckCode = (EditText) findViewById(R.id.stb_name);
        editStbImei = (EditText) findViewById(R.id.stb_imei);
        editStbImei.setOnFocusChangeListener(this);
        qrView = (ImageView) findViewById(R.id.imageView18);
        buttonRight = (TextView) findViewById(R.id.tv_right);
        checkCode = "";
        receiver = new MyRecver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.guodong.getQrCode");
        // From here MyRecver gets every broadcast with this action while the activity is alive,
        // until onDestroy.
        registerReceiver(receiver, intentFilter);
        qrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner is only started here; the IMEI field is filled by MyRecver's
                // broadcast, not by a result returned to this activity.
                Intent intent = new Intent(ActivityRigister.this, CaptureActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void titleRightonClick() {
        String username = "" + EditUserName.getText().toString().trim();
        String pwd1 = "" + EditPwd1.getText().toString().trim();
        String pwd2 = "" + EditPwd2.getText().toString().trim();
        String nickname = "" + EditNickName.getText().toString().trim();
        String mobile = "" + EditMobile.getText().toString().trim();
        checkCode = "" + editCheckCode.getText().toString().trim();
        // Checks run in order, and the first one that fails shows a toast and stops without
        // sending; for example, a filled username with an empty password stops at the
        // passwordnotnull toast.
        if (username.equals("")) {
            PromptUtil.showToast(this, R.string.usernamenotnull);
            EditUserName.requestFocus();
        } else if (pwd1.equals("")) {
            PromptUtil.showToast(this, R.string.passwordnotnull);
            EditPwd1.requestFocus();
        } else if (!pwd1.equals(pwd2)) {
            PromptUtil.showToast(this, R.string.passwordnotequal);
            EditPwd2.requestFocus();
        } else if (editStbImei.getText().toString().trim().length() != 15) {
            PromptUtil.showToast(this, "输入的IMEI号码长度错误");
        } else if (editStbImei.getText().toString().trim().length() != 15) {
            PromptUtil.showToast(ActivityRigister.this, R.string.stb_imeierror);
            editStbImei.requestFocus();
        } else if (editCheckCode.getText().toString().trim().length() == 0) {
            PromptUtil.showToast(ActivityRigister.this, R.string.checkcodeerror);
            editCheckCode.requestFocus();
        } else if (EditMobile.getText().toString().trim().length() == 0) {
            PromptUtil.showToast(ActivityRigister.this, R.string.mobileerror);
            EditMobile.requestFocus();
        } else if (EditNickName.getText().toString().trim().length() == 0) {
            PromptUtil.showToast(ActivityRigister.this, R.string.nicknameerror);
            EditNickName.requestFocus();
        } else {
            JSONObject obj = new JSONObject();
            try {
                obj.put("CmdId", "00055");
                obj.put("username", username);
                // Only the Md5Parse.Md5 hash of the password goes into the packet, never the typed
                // text.
                obj.put("password", Md5Parse.Md5(pwd1));
                obj.put("nickname", nickname);
                obj.put("mobile", mobile);
                obj.put("email", checkCode);
                obj.put("stb_imei", editStbImei.getText().toString().trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The packet is sent after the try block, so it goes out even if a put above threw.
            mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
            // This dialog is dismissed at the start of on_deal10055.
            PromptUtil.showProgressDialog(this, R.string.prompt, R.string.wait);
        }
    }

    @Subcriber(tag = "10055")
    void on_deal10055(JSONObject obj) {
        // The dialog is dismissed before parsing, so it closes even if status is missing.
        PromptUtil.dissmisProgressDialog();
        try {
            // Status 0 is success; 1, 2 and 4 each have their own toast, and any other value, such
            // as 3, falls through to the last toast.
            if (obj.getString("status").equals("0")) {
                EventBus.getDefault().post("", "frashacc");
                finish();
            } else if (obj.getString("status").equals("1")) {
                PromptUtil.showToast(ActivityRigister.this, "用户名已经存在");
            } else if (obj.getString("status").equals("2")) {
                PromptUtil.showToast(ActivityRigister.this, "设备IMEI输入错误");
            } else if (obj.getString("status").equals("4")) {
                PromptUtil.showToast(ActivityRigister.this, "验证码输入错误");
            } else {
                PromptUtil.showToast(ActivityRigister.this, "输入的IMEI号码已经存在");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Checks are sent only when a field loses focus, not while the user types.
        if (!hasFocus) {
            EditText inputText = (EditText) view;
            JSONObject obj = new JSONObject();
            // Any view other than the username field gets tag "2", which in practice is the IMEI
            // field.
            String tag = (view.getId() == R.id.editusername) ? "1" : "2";
            // An empty field is still sent for checking.
            String content = "" + inputText.getText().toString().trim();
            try {
                obj.put("CmdId", "00054");
                obj.put("tag", tag);
                obj.put("content", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
        }
    }

    @Subcriber(tag = "10054")
    void on_deal10054(JSONObject obj) {
        // Both default to empty, so if tag or res is missing, none of the four pairs match and the
        // final branch enables buttonRight.
        String tag = "";
        String res = "";
        try {
            tag = "" + obj.getString("tag");
            res = "" + obj.getString("res");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tag "1" answers the username check and tag "2" the IMEI check; res "0" shows a toast for
        // either, and only the IMEI pair with res "1" clears its flag.
        if (tag.equals("1") && res.equals("0")) {
            PromptUtil.showToast(ActivityRigister.this, "用户名已经存在");
            usernameillegal = true;
        } else if (tag.equals("1") && res.equals("1")) {
            usernameillegal = true;
        } else if (tag.equals("2") && res.equals("0")) {
            PromptUtil.showToast(ActivityRigister.this, "设备IMEI号码无效");
            imeiillegal = true;
        } else if (tag.equals("2") && res.equals("1")) {
            imeiillegal = false;
        } else {
            buttonRight.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        String mobilenum = EditMobile.getText().toString().trim();
        // An empty number only shows a toast and makes no HTTP request.
        if (mobilenum.length() == 0) {
            PromptUtil.showToast(ActivityRigister.this, "请输入手机号");
        } else {
            // The trimmed number is URL-encoded with Uri.encode and appended directly to
            // Globle.smsurl.
            client.get(Globle.smsurl + Uri.encode(mobilenum), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        // The body is decoded as UTF-8 and must equal "0" exactly to count as
                        // sent; any other body shows the retry toast.
                        if (new String(bytes, "utf-8").equals("0")) {
                            PromptUtil.showToast(ActivityRigister.this, "短信已发送，请稍后");
                        } else {
                            PromptUtil.showToast(ActivityRigister.this, "请稍后重试");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops the receiver from outliving the activity;
        // without it, Android reports a leaked receiver.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    class MyRecver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the IMEI text with the broadcast's qrcode extra; a missing extra leaves the
            // field empty, because setText treats null as empty text.
            editStbImei.setText(intent.getStringExtra("qrcode"));
        }
    }
}
