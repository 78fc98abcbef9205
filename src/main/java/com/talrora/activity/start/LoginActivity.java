/*
 * Collects a username and password, sends a login request ("00001") with the password passed
 * through Md5Parse.Md5, and handles the "10001" reply in on_login. setViews restores both fields
 * and the checkbox from SharedPreferences, shows the app version and starts ForegroundService.
 * Each login attempt writes the typed fields to preferences, or clears them, according to the
 * checkbox, before any reply arrives. When the reply's res is "1", on_login saves the returned id,
 * opens MainActivity with it, finishes this screen and passes the username to MiPush and to Huawei
 * push tags.
 */
package com.talrora.activity.start;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.pushagent.api.PushManager;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.bradalia.R;
import com.talrora.activity.MainActivity;
import com.talrora.activity.account.ActivityRigister;
import com.talrora.base.BaseActivity;
import com.talrora.base.ForegroundService;
import com.talrora.base.Globle;
import com.talrora.base.Md5Parse;
import com.talrora.base.PromptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subcriber;

/**
 *登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private AsyncConnection mAsyncConnection = null;        //通讯
    private EditText edt_username;                          //用户名
    private EditText edt_password;                          //密码
    private CheckBox checkBox;                              //是否记住登录状态
    /**
     * Name of the preferences file that setViews reads and onClick and on_login write.
     */
    String PREFS_NAME = "com.guodong.gps";                  //参数
    String parentid = "";
    SharedPreferences sp = null;

    @Override
    protected int layoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void setViews() {
        // Must be set first; the field restore below and both write paths use sp.
        sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		// 本地参数
        mAsyncConnection = AsyncConnection.getDefaultInstance(this);        //通讯初始化
        // If the package lookup fails, the version label keeps whatever text the layout gives it.
        try {
            //版本
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            TextView tv_version_number = (TextView)findViewById(R.id.tv_version_number);
            tv_version_number.setText(String.format(getString(R.string.banbenhaoduoshao),info.versionName));
        } catch (PackageManager.NameNotFoundException e) {}

        edt_username = (EditText)findViewById(R.id.edt_username);                       //用户名
        edt_password = (EditText)findViewById(R.id.edt_password);                       //密码
        checkBox = (CheckBox)findViewById(R.id.check_box);                              //是否记住登录状态
        LinearLayout ll_re_pwd = (LinearLayout)findViewById(R.id.ll_re_pwd);            //记住图
        Button btn_login = (Button)findViewById(R.id.btn_login);                        //登录
        Button btn_registered = (Button)findViewById(R.id.btn_registered);              //注册
        btn_registered.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        ll_re_pwd.setOnClickListener(this);
        edt_username.setText(sp.getString("username",""));
        edt_password.setText(sp.getString("password",""));
        // Only the exact value "1" ticks the box; a missing key reads as "" and leaves it
        // unticked.
        if (sp.getString("isSave","").equals("1")){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        //服务打开
        ForegroundService.isStop = false;
        Intent intentservice = new Intent(this, ForegroundService.class);
        startService(intentservice);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_re_pwd:
                // Makes a tap on the row behave like a tap on the checkbox itself.
                checkBox.setChecked(checkBox.isChecked()?false:true);
                break;
            case R.id.btn_login:
                // Lengths are checked before trimming, so a field holding only spaces passes here
                // and is then sent as an empty string after trim.
                if (edt_username.getText().toString().length()!=0&&edt_password.getText().toString().length()!=0){
                    JSONObject jsobj = new JSONObject();
                    // Keeps the trimmed text, the same text whose MD5 is sent to the server.
                    Globle.password = edt_password.getText().toString().trim();
                    // 发送给服务器
                    try {
                        jsobj.put("username", edt_username.getText().toString().trim());
                        jsobj.put("password", Md5Parse.Md5(edt_password.getText().toString().trim()));
                        jsobj.put("CmdId", "00001");
                        mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
                        // Closed by on_login when the "10001" reply arrives.
                        PromptUtil.showProgressDialog(this, "提示", "正在登录....");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs on every attempt, whatever the server later answers; the saved values
                    // are the untrimmed field texts, and an unticked box clears them and stores
                    // "0".
                    SharedPreferences.Editor spEd = sp.edit();
                    if (checkBox.isChecked()){
                        spEd.putString("username",""+edt_username.getText());
                        spEd.putString("password",""+edt_password.getText());
                        spEd.putString("isSave","1");
                    }else{
                        spEd.putString("username","");
                        spEd.putString("password","");
                        spEd.putString("isSave","0");
                    }
                    // commit writes synchronously, so the values are on disk before the click
                    // handler returns.
                    spEd.commit();
                }else{
                    Toast.makeText(this,R.string.qingshuruyonghuminghuomima,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_registered:
                Intent intent = new Intent(this,ActivityRigister.class);        //注册
                startActivity(intent);
                break;
        }
    }
    /**
     * 登录反馈
     *{"res":"1","CmdId":"10001"} 成功
     */
    @Subcriber(tag = "10001")
    private void on_login(JSONObject obj){
        PromptUtil.dissmisProgressDialog();
        try {
            // A reply without "res" only closes the dialog; res is compared through toString, so
            // both 1 and "1" count as success.
            if (obj.has("res")){
                if (obj.get("res").toString().equals("1")) {
                    SharedPreferences.Editor spEd1 = sp.edit();
                    // A missing "id" throws JSONException here, and the catch skips everything
                    // after it, so no screen change happens.
                    spEd1.putString("user_id",obj.getString("id"));
                    ForegroundService.user_id = obj.getString("id");
                    spEd1.commit();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("user_id",obj.getString("id"));
                    intent.putExtra("username",edt_username.getText().toString().trim());
                    // These inherited fields are set around the startActivity call.
                    startActivitytag=4;
                    startActivity(intent);
                    stopActivitytag = 0;
                    MiPushClient.setUserAccount(this,edt_username.getText().toString().trim(),null);
                    // finish only ends the screen after this method returns, so the push
                    // registration lines below still run.
                    finish();
                    Map<String, String> map=new HashMap<String, String>();
                    map.put("username",edt_username.getText().toString().trim());
                    PushManager.setTags(this,map);
                } else {
                    PromptUtil.showToast(this, "用户名或者密码错误"); //登录失败
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
