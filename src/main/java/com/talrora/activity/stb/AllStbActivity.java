/*
 * Shows the user's devices grouped by area in an expandable list, with a header text box that
 * filters devices by name. get_terminals sends CmdId 00022, and the tag 10022 handler rebuilds
 * list, marks each device online or offline and reapplies any typed filter. list keeps all groups
 * and flist the filtered copies; click and menu positions index whichever one is on screen.
 * Tapping a device posts its id on "selectitem" and closes the screen. A long press on a group
 * opens group management, and on a device sends a delete (CmdId 00036) whose reply reloads the
 * list and posts "initmaps".
 */
package com.talrora.activity.stb;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.activity.group.GroupMentActivity;
import com.talrora.adapter.AllStbAdapter;
import com.talrora.base.BaseActivity;
import com.talrora.base.PromptUtil;
import com.talrora.gsonclass.GroupingClass;
import com.talrora.gsonclass.StbClass;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 *全部设备
 * */

public class AllStbActivity extends BaseActivity {
	private ExpandableListView exlistview; 
	private AllStbAdapter adapter;
	/**
	 * All groups from the last load, each with its full device list; the unfiltered adapter shows
	 * this list.
	 */
	private List<GroupingClass> list = new ArrayList<GroupingClass>();
	/**
	 * Filtered copies of the groups in list, rebuilt on each filter change and shown by a separate
	 * adapter while the filter box has text.
	 */
	private List<GroupingClass> flist = new ArrayList<GroupingClass>();
	private JSONArray array;
	private String user_id = "";
	private AsyncConnection mAsyncConnection = null;
	private EditText filterText = null;
	private PopupWindow popupwindow;
	@Override
	protected int layoutId() {
		return R.layout.activity_all_stb;
	}

	/**
	 * user_id comes from the intent extra and is sent with every request here.
	 */
	@Override
	protected void setViews() {
		mAsyncConnection = AsyncConnection.getDefaultInstance(this);
		user_id = getIntent().getStringExtra("user_id");
		setTitle(R.string.quanbushebei,true,R.drawable.ico_allstb_add,0);
		exlistview = (ExpandableListView) findViewById(R.id.exlistview);
		View head = LayoutInflater.from(this).inflate(R.layout.activity_all_stb_head, null, false);
		adapter = new AllStbAdapter(list,this);
		filterText = (EditText) head.findViewById(R.id.filtertext);
		// The filter box lives in a header row, added before setAdapter as older Android versions
		// require.
		exlistview.addHeaderView(head);
		exlistview.setAdapter(adapter);
        exlistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				String stb_id = "";
				// groupPosition and childPosition are positions in the list shown: flist while a
				// filter is typed.
				stb_id = stb_id + (filterText.length() == 0 ? list : flist).get(groupPosition).getStbClasses().get(childPosition).getId();
				EventBus.getDefault().post(stb_id, "selectitem");
				finish();
				return false;
			}
		});
   	 	// 给EditText绑定文本改变监听器
        filterText.addTextChangedListener(new ListWatcher());
        registerForContextMenu(exlistview);
		get_terminals();
	}

	 /**
	  * Sends the load request; results come back only through the tag 10022 handler.
	  */
	 void get_terminals()
	{
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("CmdId", "00022");
			jsobj.put("user_id", user_id);
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsobj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens the add screen; a successful add there posts "fashstb", which reloads this list
	 * through freshstb.
	 */
	@Override
	protected void titleRightonClick() {
		/**
		 * 添加设备
		 * */
		Intent intent = new Intent(AllStbActivity.this, AddStbActivity.class);
		startActivity(intent);
	}
	
	//数据接收
	@Subcriber(tag="10022")
	private void on_loadDatas(JSONObject obj)
	{
		// Handles tag 10022: closes any progress dialog, then clears both lists before rebuilding,
		// so a reload never stacks old groups.
		PromptUtil.dissmisProgressDialog();
		list.clear();
		flist.clear();
		// Report times are read in this pattern, in the device's default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		Date CurrentTime = new Date();
		try {
			array = obj.getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				GroupingClass groupingClass = new GroupingClass();
				groupingClass.setName(array.getJSONObject(i).getString("area_name"));
				int onlinenumber = 0;
				List<StbClass> stbClasses = new ArrayList<StbClass>();
				// The group's total is the size of its device array as a string, while its online
				// count is tallied in the loop below.
				groupingClass.setAllnum(""+array.getJSONObject(i).getJSONArray("list").length());
				
				//add stb 
				for (int j = 0; j < array.getJSONObject(i).getJSONArray("list").length(); j++) {
					StbClass stbClass = new StbClass();
					stbClass.setId(Long.parseLong(array.getJSONObject(i).getJSONArray("list").getJSONObject(j).getString("stb_id")));
					stbClass.setName(array.getJSONObject(i).getJSONArray("list").getJSONObject(j).getString("stb_name"));
					String reporttime = array.getJSONObject(i).getJSONArray("list").getJSONObject(j).getString("report_time");
					// An empty report time is replaced by the epoch, so the device counts as
					// offline; a time that does not parse stays at the epoch too.
					if(reporttime.equals(""))reporttime = "1970-01-01 00:00:00";
					Date stb_rpt_time = new Date(0);
					try {
						// A 'T' between date and time becomes a space so ISO-style times match the
						// pattern.
						stb_rpt_time = sdf.parse(reporttime.replace('T', ' '));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Online means a report within 15 minutes (900 s) of now, in either direction,
					// since the difference is taken as an absolute value. Example: a report at
					// 10:00:00 read at 10:14:59 gives 899 s, online; read at 10:15:01 it gives 901
					// s, offline.
					long stbintervalTime = CurrentTime.getTime() - stb_rpt_time.getTime();
					stbintervalTime = 	Math.abs(stbintervalTime) / 1000;
					if (stbintervalTime > 15 * 60) {
						stbClass.setOnling(false);
					}
					else{
						stbClass.setOnling(true);
						onlinenumber ++;
					}
					stbClasses.add(stbClass);
				}
				groupingClass.setOnlinenum(""+onlinenumber);
				groupingClass.setStbClasses(stbClasses);
				list.add(groupingClass);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The unfiltered adapter is told first; with text in the box the filter rebuilds flist and
		// swaps in a filtered adapter.
		adapter.notifyDataSetChanged();
		// A typed filter is applied again to the new list, then every group is opened.
		if (filterText.length() != 0) new ListWatcher().onTextChanged(filterText.getText(), 0, 0, 0);
		// Expands every group of list on each load.
		for (int i = 0; i < list.size(); i++) {  
			exlistview.expandGroup(i, true);  
		}  
	}
	/**
	 * Only onTextChanged acts; it is also called by hand after a reload with the current text.
	 */
	class ListWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {

		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Empty text puts back the adapter over list instead of building a filtered one.
			if(s.toString().length() == 0)
			{
				exlistview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			else
			{
				GroupingClass fgroupingClass = null;
				//获得输入框的关键字
				String keyword = s.toString();
				/**
				 * 构建一个查找
				 * */
		        Pattern p = Pattern.compile(Pattern.quote(keyword));
		        // The keyword is quoted, so it matches as literal text anywhere in a name: "a.b"
		        // matches only names containing "a.b", not "axb".
		        flist.clear();
				for (int i = 0; i < list.size(); i++) {
					List<StbClass> fstbClasses = list.get(i).getStbClasses();
					List<StbClass> newitem = new ArrayList<StbClass>();
					try {
						// Each group is cloned and the clone given only the matching devices;
						// groups with no match stay in flist with an empty device list, so group
						// positions in flist line up with list.
						fgroupingClass = (GroupingClass) list.get(i).clone();
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					for (int j = 0; j < fstbClasses.size(); j++) {
						StbClass stb = fstbClasses.get(j);
						Matcher matcher = p.matcher(stb.getName());
						if (matcher.find()) {
							newitem.add(stb);
						}
					}
					fgroupingClass.setStbClasses(newitem);
					flist.add(fgroupingClass);
				}
				AllStbAdapter fadapter = new AllStbAdapter(flist, AllStbActivity.this);
				exlistview.setAdapter(fadapter);
			}
			// Keeps typing focus in the header box after the adapter swap.
			filterText.requestFocus();
			 // Expands as many groups as flist holds.
			 for (int i = 0; i < flist.size(); i++) {  
				 exlistview.expandGroup(i);  
	        }  
		}
	}
	
	/**
	 * Runs when "fashstb" is posted, for example after a device is added.
	 */
	@Subcriber(tag="fashstb")
	private void freshstb(String obj)
	{
		get_terminals();
	}
	/**
	 * Group and child position of the row last long-pressed, saved because onContextItemSelected
	 * only receives the menu item; child is -1 for a group row.
	 */
	private int parent;
	private int child;
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The filter row (the list's header) has no menu.
        if (!(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)) return;
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Decodes the packed position into row type, group index and child index.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        parent = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        child = ExpandableListView.getPackedPositionChild(info.packedPosition);
        // A group row gets the group management entry; a device row gets delete.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            menu.add(0, 0, 0, "分组管理");    //父菜单
        } else {
        	// The name is taken from the list shown, as in onChildClick: flist while a filter is typed.
        	String c_stb_name = (filterText.length() == 0 ? list : flist).get(parent).getStbClasses().get(child).getName();
            menu.add(0, 1, 0, "删除 " + c_stb_name);		//子菜单
        }
    }
    /**
     * Item ids 0 and 1 are the ones added in onCreateContextMenu: 0 for a group row, 1 for a
     * device row.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		/**
		 * 当菜单列表被被点击
		 * */
		case 0:
			Intent intent = new Intent(this, GroupMentActivity.class);
			// The whole unfiltered list is passed as a Serializable extra, so its GroupingClass
			// entries must be serializable for the intent to carry them.
			intent.putExtra("list",  (Serializable) list);
			intent.putExtra("user_id",  user_id);
			startActivity(intent);
			break;
		case 1:
			submitdeleteData();
			break;
		}
		return true;
	}
    /**
     * Uses the parent and child saved by the last context menu; the progress dialog it shows is
     * closed when a reload or the delete reply arrives.
     */
    void submitdeleteData()
    {
		PromptUtil.showProgressDialog(this, R.string.wait);
		JSONObject jsobj = new JSONObject();
		String stb_id = "";
		try {
			// The device is taken from the list shown, as in the menu.
			stb_id = stb_id + (filterText.length() == 0 ? list : flist).get(parent).getStbClasses().get(child).getId();
			jsobj.put("CmdId", "00036");
			jsobj.put("user_id", user_id);
			jsobj.put("stb_id", stb_id);
			mAsyncConnection.sendPacket(new AsyncJSONPacket("null", jsobj));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    }
    
/**
 * 删除
 * */
    @Subcriber(tag="10036")
    void on_deal10036(JSONObject obj)
    {
    	// Reloads the list whatever the reply holds, and posts "initmaps" so the map reinitialises
    	// after a delete.
    	get_terminals();
    	/**
    	 * 传递信息 删除设备后地图要初始化
    	 * */
		EventBus.getDefault().post("", "initmaps");
    	PromptUtil.dissmisProgressDialog();
    }
}
