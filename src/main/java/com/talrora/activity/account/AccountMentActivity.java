/*
 * Shows the sub-accounts of the account passed in as user_id and lets the user open, add or delete
 * them. getData sends request 00027 over the shared AsyncConnection. on_loadDatas, an EventBus
 * subscriber, refills the list field in place, and the XListView's adapter holds that same list. A
 * long press builds a one-item context menu and stores the pressed row in currentindex, which
 * on_delUser reads later, so the menu must be built before a deletion is picked. After a 10041
 * reply or a frashacc event, the list is requested again.
 */
package com.talrora.activity.account;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.adapter.AccountAdapter;
import com.talrora.autoviews.xlistview.XListView;
import com.talrora.base.BaseActivity;
import com.talrora.base.PromptUtil;
import com.talrora.gsonclass.AccountClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subcriber;

public class AccountMentActivity extends BaseActivity {
    /**
     * The adapter is built on this same list object, so clearing and refilling it, then calling
     * notifyDataSetChanged, is enough to redraw the rows.
     */
    private List<AccountClass> list = new ArrayList<>();
    private XListView listView;
    private String user_id = "";
    private AccountAdapter adapter;
    private AsyncConnection mAsyncConnection = null;
    /**
     * List index of the row last long-pressed, set in onCreateContextMenu and read by on_delUser.
     */
    private long currentindex = 0;

    @Override
    protected int layoutId() {
        return R.layout.activity_accountment;
    }

    @Override
    protected void setViews() {
        mAsyncConnection = AsyncConnection.getDefaultInstance(this);
        setTitle(R.string.zhanghaoguanli, true, R.drawable.ico_account_righttitle, 0);
        listView = (XListView) findViewById(R.id.listview);
        user_id = getIntent().getStringExtra("user_id");
        adapter = new AccountAdapter(list, this);
        listView.setAdapter(adapter);
        listView.onStart(false, false, false, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The code treats position 0 and position list.size() + 1 as rows outside the
                // data, so only positions in between map to list entries at position - 1; with 3
                // accounts, positions 1 to 3 open entries 0 to 2, and positions 0 and 4 do
                // nothing.
                if (position != 0 && position != list.size() + 1) {
                    Intent intent = new Intent(AccountMentActivity.this, MainAccoutActivity.class);
                    intent.putExtra("AccountClass", list.get(position - 1));
                    // The child account's own id is passed under user_id, so the next screen works
                    // on the child rather than on this activity's account.
                    intent.putExtra("user_id", "" + list.get(position - 1).getId());
                    startActivity(intent);
                }
            }
        });
        // Needed for onCreateContextMenu to run on long presses in the list.
        registerForContextMenu(listView);
    }

    /**
     * 获取子账户信息
     */
    void getChildrenAccount() {
        JSONObject jsobj = new JSONObject();
        try {
            jsobj.put("CmdId", "00027");
            jsobj.put("user_id", user_id);
            // The request only goes out here; the list changes only when on_loadDatas receives a
            // list.
            mAsyncConnection.sendPacket(new AsyncJSONPacket("null", jsobj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void titleRightonClick() {
        Intent intent = new Intent(AccountMentActivity.this, AddAccountActivity.class);
        intent.putExtra("user_id", user_id);
        startActivity(intent);
    }

    @Override
    protected void getData() {
        getChildrenAccount();
    }

    @Subcriber(tag = "10027")
    private void on_loadDatas(JSONObject obj) {
        list.clear();
        try {
            JSONArray array = obj.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject tobj = array.getJSONObject(i);
                AccountClass accountClass = new AccountClass();
                accountClass.setId(Long.parseLong(tobj.getString("user_id")));
                accountClass.setName(tobj.getString("username"));
                // The device count is kept as text; on_delUser parses it as an int to decide
                // whether deletion is allowed.
                accountClass.setAllnum(tobj.getString("stb_num"));
                accountClass.setOnlinenum(tobj.getString("online_num"));
                list.add(accountClass);
            }
            adapter.notifyDataSetChanged();
            listView.onLoad();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subcriber(tag = "finishthis")
    private void on_finishthis(String arg) {
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu info position counts the same leading row as the click handler, so subtracting
        // 1 gives the list index; a long press at position 2 selects list entry 1.
        currentindex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - 1;
        // Rows outside the data add no menu item, so onContextItemSelected has nothing to dispatch
        // for them.
        if (currentindex < 0 || currentindex >= list.size()) {
            return;
        }
        String username = list.get((int) currentindex).getName();
        // Item id 0 is the id that onContextItemSelected matches to start the deletion.
        menu.add(0, 0, 0, "删除用户 " + username);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                on_delUser();
                break;
            default:
                break;
        }
        // Every context item counts as handled, including ids other than 0.
        return true;
    }

    void on_delUser() {
        AccountClass user = list.get((int) currentindex);
        // An account with devices is not deleted; a count of "3" only shows a toast, while "0"
        // sends request 00041 and opens a wait dialog.
        if (Integer.parseInt(user.getAllnum()) > 0) {
            PromptUtil.showToast(this, R.string.stboverzero);
        } else {
            String userid = "" + user.getId();
            JSONObject jsobj = new JSONObject();
            try {
                jsobj.put("CmdId", "00041");
                jsobj.put("user_id", userid);
                mAsyncConnection.sendPacket(new AsyncJSONPacket("null", jsobj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PromptUtil.showProgressDialog(this, R.string.prompt, R.string.wait);
        }
    }

    @Subcriber(tag = "10041")
    void ondeal10041(JSONObject obj) {
        // This closes the dialog opened in on_delUser, then reloads the list whatever the reply
        // contains.
        PromptUtil.dissmisProgressDialog();
        getChildrenAccount();
    }

    /**
     * AddAccountActivity and ActivityRigister post frashacc after a successful creation, so the
     * list reloads when returning here.
     */
    @Subcriber(tag = "frashacc")
    void freshacc(String obj) {
        getChildrenAccount();
    }
}
