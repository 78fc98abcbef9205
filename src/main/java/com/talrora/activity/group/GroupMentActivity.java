/*
 * Shows the user's groups in a list and lets them add a group through a popup. Requests go out as
 * JSON packets over the shared async connection, and replies arrive at the methods tagged with the
 * reply's CmdId. setViews builds the adapter around one shared ArrayList and then calls on_fresh
 * to request the list ("00038"); on_getDatas rebuilds the list from the "10038" reply. Adding
 * sends "00037" with the typed name, and the "10037" reply closes the popup and requests the list
 * again. Each request shows a progress dialog that its reply handler dismisses.
 */
package com.talrora.activity.group;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.adapter.GroupMentAdapter;
import com.talrora.base.BaseActivity;
import com.talrora.base.PromptUtil;
import com.talrora.gsonclass.GroupingClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subcriber;

/**
 * 分组管理
 */
public class GroupMentActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Set in setViews, so addGroup and on_fresh must not run before setViews.
     */
    private AsyncConnection mAsyncConnection = null;
    private TextView tv_complete;           //完成
    /**
     * The same instance is handed to the adapter, so the handlers change it in place and then call
     * notifyDataSetChanged; assigning a new list here would leave the adapter showing the old one.
     */
    private List<GroupingClass> list;       //分组数据
    private GroupMentAdapter adapter;       //适配器
    private PopupWindow popupwindow;        //popup
    private String user_id="";              //用户id
    private String area_name = "";          //组名
    /**
     * Keeps the last "list" array parsed by on_getDatas.
     */
    private JSONArray array = null;         //分组数据
    private ListView listView = null;       //分组列表
    @Override
    protected int layoutId() {
        return R.layout.activity_groupment;
    }

    @Override
    protected void setViews() {
        mAsyncConnection = AsyncConnection.getDefaultInstance(this);
        tv_complete = (TextView) findViewById(R.id.tv_complete);
        tv_complete.setOnClickListener(this);
        LinearLayout ll_add_group = (LinearLayout)findViewById(R.id.ll_add_group);
        ll_add_group.setOnClickListener(this);
        listView = (ListView)findViewById(R.id.listview);
        // The extra is appended to the initial empty value, so the field ends up holding the
        // extra's text.
        user_id+=getIntent().getStringExtra("user_id");
        list = new ArrayList<>();
        adapter = new GroupMentAdapter(list,this);
        listView.setAdapter(adapter);
        // Runs last, after list and adapter exist, because the reply handler writes into both.
        on_fresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_complete:
                // The label only mirrors adapter.getIseditor(); this click does not change the
                // adapter's mode itself.
                if (adapter.getIseditor()){
                    tv_complete.setText(R.string.wancheng);
                }else {
                    tv_complete.setText(R.string.bianji);
                }
                break;
            case R.id.ll_add_group:
                // Built once on first use and reused afterwards, so the EditText keeps its text
                // between openings.
                if(popupwindow==null) {
                    getPopup();
                }
                popupwindow.showAtLocation(view, Gravity.CENTER,0,0);
                break;
            // The cancel view lives inside the popup and is routed here because getPopup sets this
            // activity as its listener.
            case R.id.tv_cancel:
                popupwindow.dismiss();
                break;
        }
    }
    /**
     * 得到添加弹窗
     */
    protected void getPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.popup_add_group,null,false);
        EditText edt_name = (EditText)view.findViewById(R.id.edt_name);
        TextView tv_cancel = (TextView)view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        TextView tv_determine = (TextView)view.findViewById(R.id.tv_determine);
        tv_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the text at the moment of the click and sends it without checking it, so
                // an empty name is sent as "".
                addGroup(edt_name.getText().toString());
            }
        });
        popupwindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupwindow.setBackgroundDrawable(new BitmapDrawable());
        // Focusable lets the EditText in the popup receive keyboard input.
        popupwindow.setFocusable(true);

    }
    /**
     * 增加分组
     */
    void addGroup(String area_name) {
        JSONObject jsobj = new JSONObject();
        try {
            // The server's answer comes back tagged "10037" and is handled by on_deal10037.
            jsobj.put("CmdId", "00037");
            jsobj.put("user_id",user_id);
            jsobj.put("area_name",area_name);
            mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
            // Shown only if the packet was built; on_deal10037 dismisses it.
            PromptUtil.showProgressDialog(this, "提示", "正在提交....");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 增加分组反馈
     */
    @Subcriber(tag = "10037")
    void on_deal10037(JSONObject obj) {
        PromptUtil.dissmisProgressDialog();
        // The reply's contents are not read; any "10037" reply closes the popup and triggers a
        // refresh, whose own dialog is closed by on_getDatas.
        popupwindow.dismiss();
        on_fresh();
    }

    /**
     * 刷新
     */
    void on_fresh() {
        JSONObject jsobj = new JSONObject();
        try {
            jsobj.put("CmdId", "00038");
            jsobj.put("user_id",user_id);
            mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
            PromptUtil.showProgressDialog(this, "提示", "正在提交....");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 分组数据解析
     *  {"list":[{"area_name":"...","area_id":"..."}],"CmdId":"10038"}
     */
    @Subcriber(tag = "10038")
    void on_getDatas(JSONObject obj) {
        // Cleared before parsing, so a parse failure leaves only the entries read before it; e.g.
        // if the second entry lacks "area_id", the list holds just the first.
        list.clear();
        try {
            array = obj.getJSONArray("list");
            for (int i=0;i<array.length();i++){
                JSONObject tobj = array.getJSONObject(i);
                GroupingClass group = new GroupingClass();
                group.setName(tobj.getString("area_name"));
                // The id arrives as a string and is converted, e.g. "12" becomes 12L.
                group.setId(Long.parseLong(tobj.getString("area_id")));
                list.add(group);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sits outside the try so the view is refreshed and the dialog closed even after a
        // JSONException.
        adapter.notifyDataSetChanged();
        PromptUtil.dissmisProgressDialog();
    }

    /**
     * 删除数据解析
     {"index":0,"CmdId":"10039","error":0}
     */
    @Subcriber(tag = "10039")
    void on_dataDel(JSONObject obj) {
        try {
            // The row index comes back as a string, e.g. {"index":0,...} removes row 0; a non-zero
            // "error" shows a toast and leaves the list unchanged.
            int index = Integer.parseInt(obj.getString("index"));
            int error =obj.getInt("error");
            if (error==0){
                list.remove(index);
            }else{
                PromptUtil.showToast(this,R.string.error);
            }
            // Inside the try, so a reply that fails to parse leaves the dialog open.
            adapter.notifyDataSetChanged();
            PromptUtil.dissmisProgressDialog();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
