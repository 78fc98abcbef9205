/*
 * Lets the user tick which devices are allotted to the account passed in as user_id. getData sends
 * request 00042 with that id and with the user_id stored in the preferences as parent_id.
 * on_deal10042 turns the flat device list in the reply into area groups and fills the
 * ExpandableListView through the shared list. Tapping a device flips its selected flag. The
 * confirm button sends all selected device ids as one comma-separated string in request 00043, and
 * on_deal10043 posts frashdistribute and closes.
 */
package com.talrora.activity.account;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.adapter.AllotStbAdapter;
import com.talrora.base.BaseActivity;
import com.talrora.base.PromptUtil;
import com.talrora.gsonclass.GroupingClass;
import com.talrora.gsonclass.StbClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class AllotStbActivity extends BaseActivity {
    /**
     * The adapter is built on this same list, so rebuilding it in place and notifying redraws the
     * groups.
     */
    private List<GroupingClass> list = new ArrayList<>();
    /**
     * Account whose devices are being allotted, taken from the intent; parent_id comes from the
     * preferences instead.
     */
    private String usre_id = "";
    private String parent_id = "";
    private String PREFS_NAME = "com.guodong.gps";
    private SharedPreferences sp = null;
    private AsyncConnection mAsyncConnection = null;
    private AllotStbAdapter adapter;
    private ExpandableListView exlistview = null;

    @Override
    protected int layoutId() {
        return R.layout.activity_allot_stb;
    }

    @Override
    protected void setViews() {
        mAsyncConnection = AsyncConnection.getDefaultInstance(this);
        sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Empty if the preferences hold no user_id.
        parent_id = sp.getString("user_id", "");
        usre_id = "" + getIntent().getStringExtra("user_id");
        setTitle(R.string.fenpeishebei, false, 0, R.string.wancheng);
        exlistview = (ExpandableListView) findViewById(R.id.exlistview);
        View head = LayoutInflater.from(this).inflate(R.layout.activity_all_stb_account_aloc, null, false);
        adapter = new AllotStbAdapter(list, this);
        // The header is added before setAdapter, because older Android versions reject
        // addHeaderView after an adapter is set.
        exlistview.addHeaderView(head);
        exlistview.setAdapter(adapter);
        exlistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                StbClass stbClass = list.get(groupPosition).getStbClasses().get(childPosition);
                // The flag is flipped on the model object and the adapter is notified so the row's
                // checked state is redrawn; returning false leaves the click unconsumed.
                stbClass.setSelected(!stbClass.isSelected());
                adapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    @Override
    protected void getData() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("CmdId", "00042");
            obj.put("user_id", usre_id);
            obj.put("parent_id", parent_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
    }

    @Override
    protected void titleRightonClick() {
        // Each selected id gets a leading comma, and the first one is stripped below; for ids 5
        // and 9, ",5,9" becomes "5,9". With nothing selected, an empty string is sent.
        String selecteditems = "";
        for (int i = 0; i < list.size(); i++) {
            List<StbClass> tmlist = list.get(i).getStbClasses();
            for (int j = 0; j < tmlist.size(); j++) {
                StbClass tmpClass = tmlist.get(j);
                if (tmpClass.isSelected()) {
                    selecteditems += "," + tmpClass.getId();
                }
            }
        }
        if (selecteditems.length() > 0) {
            selecteditems = selecteditems.substring(1);
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("CmdId", "00043");
            obj.put("user_id", usre_id);
            obj.put("selected", selecteditems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
        // Opens a wait dialog while request 00043 is pending.
        PromptUtil.showProgressDialog(AllotStbActivity.this, R.string.wait);
    }

    @Subcriber(tag = "10042")
    public void on_deal10042(JSONObject obj) {
        // Groups are rebuilt from scratch on each reply.
        list.clear();
        GroupingClass groupingClass = null;
        List<StbClass> childList = null;
        try {
            JSONArray itemlist = obj.getJSONArray("list");
            for (int i = 0; i < itemlist.length(); i++) {
                JSONObject tobj = itemlist.getJSONObject(i);
                StbClass stbClass = new StbClass();
                stbClass.setId(Long.parseLong(tobj.getString("stbid")));
                // Only "0" starts a device unticked; any other value starts it ticked.
                if (tobj.getString("is_distribute").equals("0")) {
                    stbClass.setSelected(false);
                } else {
                    stbClass.setSelected(true);
                }
                stbClass.setName(tobj.getString("stb_name"));
                // Grouping relies on rows of one area coming next to each other: a new group
                // starts whenever area_id differs from the previous row's, so area ids A, A, B, A
                // make three groups of 2, 1 and 1 devices.
                if (i == 0) {
                    childList = new ArrayList<>();
                    groupingClass = new GroupingClass();
                    groupingClass.setName(tobj.getString("area_name"));
                    groupingClass.setId(Long.parseLong(tobj.getString("area_id")));
                    childList.add(stbClass);
                } else if (tobj.getString("area_id").equals(itemlist.getJSONObject(i - 1).get("area_id"))) {
                    childList.add(stbClass);
                } else {
                    // The open group is closed into the list before the next one is started.
                    groupingClass.setStbClasses(childList);
                    list.add(groupingClass);

                    childList = new ArrayList<>();
                    groupingClass = new GroupingClass();
                    groupingClass.setName(tobj.getString("area_name"));
                    groupingClass.setId(Long.parseLong(tobj.getString("area_id")));
                    childList.add(stbClass);
                }
            }
            // the last open group still has to be added
            if (groupingClass != null) {
                groupingClass.setStbClasses(childList);
                list.add(groupingClass);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter is notified even if parsing stopped on a JSON error, so any groups already
        // built are shown.
        adapter.notifyDataSetChanged();
        for (int i = 0; i < list.size(); i++) {
            // All groups are expanded after each load.
            exlistview.expandGroup(i);
        }
    }

    @Subcriber(tag = "10043")
    public void on_deal10043(JSONObject obj) {
        // The reply's content is not read; every 10043 reply shows the success toast.
        PromptUtil.showToast(AllotStbActivity.this, R.string.optok);
        // frashdistribute tells other subscribers that device allotment changed.
        EventBus.getDefault().post("", "frashdistribute");
        finish();
    }
}
